/*
 * Carries one contact event, such as a call, SMS, birthday or social-network status, from
 * producers like SocialNetWorkEngine to the events manager. It can be parceled for Android IPC,
 * but only ContactId, Type, LastSubType and Count travel through the Parcel. writeToParcel writes
 * them and the private constructor used by CREATOR reads them back, in the same order.
 */
package com.dalvato.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * TEvent contain all information about an event.
 */
public class TEvent implements Parcelable {
  // ======================================================================================================================
  // CONSTANTS
  // ======================================================================================================================
  public static final int    TYPE_CALL          = 0x00;
  /**
   * Type values. SocialNetWorkEngine tags its events with TYPE_SOCIAL_NETWORK and deletes events
   * by that value on a full refresh.
   */
  public static final int    TYPE_SEPARATOR     = 0x02;
  public static final int    TYPE_SMS           = 0x08;
  public static final int    TYPE_BIRTHDAY      = 0x09;
  public static final int    TYPE_SOCIAL_NETWORK= 0x0A;
  
  /**
   * Subtypes stored in LastSubType; the engine pairs TYPE_SOCIAL_NETWORK with
   * SUB_TYPE_SOCIAL_NETWORK.
   */
  public static final int    SUB_TYPE_NONE      = 0;
  public static final int    SUB_TYPE_MISSED_CALL        = 6;
  public static final int    SUB_TYPE_UNREAD_SMS         = 7;
  public static final int    SUB_TYPE_INBOX_SMS          = 8;
  public static final int    SUB_TYPE_SENT_SMS           = 9;
  public static final int    SUB_TYPE_INCOMING_CALL      = 10;
  public static final int    SUB_TYPE_OUTGOING_CALL      = 11;
  public static final int    SUB_TYPE_BIRTHDAY           = 12;
  public static final int    SUB_TYPE_SOCIAL_NETWORK     = 13;
  
  public long ContactId;
  public int LastSubType;
  public int Type;
  public int Count;
  /**
   * SocialNetWorkEngine sets Day to Modified with the time of day removed, through
   * DateTools.removeHHMMSS.
   */
  public long Modified;
  public long Day;
  public String Text;
  /**
   * For social-network events, SocialNetWorkEngine stores a single provider id from its flags
   * here.
   */
  public int Provider;
  public String PhoneNumber;
  
  /** Default no-argument constructor. */
  public TEvent() {
  }
  
  /**
   * Initialize the event with its contact, type, subtype and count.
   */
  public TEvent(long a_ContactId, int a_Type, int a_SubType, int a_Count) {
    ContactId = a_ContactId;
    Type = a_Type;
    LastSubType = a_SubType;
    Count = a_Count;
  }
  
  // ----------------------------------------------------------------------------------------------------------------------
  @Override
  public int describeContents() {
      return 0;
  }
  
  /**
   * CREATOR delegates to the private Parcel constructor, so that constructor's read order must
   * match writeToParcel.
   */
  public static final Parcelable.Creator<TEvent> CREATOR = new Parcelable.Creator<TEvent>() {
    public TEvent createFromParcel(Parcel in) {
        return new TEvent(in);
    }

    public TEvent[] newArray(int size) {
        return new TEvent[size];
    }
  };
  
  // ----------------------------------------------------------------------------------------------------------------------
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Fields must be read back in this same order. Modified, Day, Text, Provider and PhoneNumber
    // are not written, so a copy rebuilt from the Parcel has them at their defaults.
    out.writeLong(ContactId);
    out.writeInt(Type);
    out.writeInt(LastSubType);
    out.writeInt(Count);
  }
  
  // ----------------------------------------------------------------------------------------------------------------------
  public void ReadFromParcel(Parcel in) {
  }
  
  public void readToParcel(Parcel out, int flags) {
  }
  
  // ----------------------------------------------------------------------------------------------------------------------
  private TEvent(Parcel in) {
    ContactId = in.readLong();
    Type = in.readInt();
    LastSubType = in.readInt();
    Count = in.readInt();
  }

}
