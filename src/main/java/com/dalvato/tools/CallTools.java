/*
 * Loads a contact's phone numbers, email addresses and postal addresses into arrays, then calls,
 * texts, emails or maps the contact through Android intents. When the relevant array holds exactly
 * one entry the action starts at once. With several entries the action kind is stored in mType and
 * the activity shows dialog id 1. onCreateDialog builds a list dialog for that id and registers
 * this object as its dismiss listener, so onDismiss later performs the stored action on the entry
 * picked. The static helpers build or fire the intents and return false instead of throwing when
 * starting fails.
 */
package com.dalvato.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalvato.widget.MethodsListDialog;

import java.net.URLEncoder;
import java.util.ArrayList;

public class CallTools implements DialogInterface.OnDismissListener {

	/**
	 * Bit flags for load; FLAG_ALL is FLAG_PHONES | FLAG_METHODS (1 | 2 = 3), so it loads both
	 * kinds.
	 */
	public static final int FLAG_PHONES = 1;
	public static final int FLAG_METHODS = 2;
	public static final int FLAG_ALL = 3;
	
	/**
	 * Action kinds kept in mType so onCreateDialog picks the matching list and onDismiss the
	 * matching action.
	 */
	private static final int PHONE = 0;
	private static final int EMAIL = 1;
	private static final int ADDRESS = 2;
	private static final int SMS = 3;
	
	private Activity mActivity;

	/**
	 * Set by call, sendSms, sendEmail or showMap just before the dialog is shown; read when the
	 * dialog is created and dismissed.
	 */
	private int mType;
	
    public TMethodsField[] mPhones;
    public TMethodsField[] mEmails;
    public TMethodsField[] mAddress;
    
    /**
     * Built by the first onCreateDialog for id 1; because Android's showDialog reuses a dialog it
     * has already created, later actions refresh its entries through setPhoneNumbers before
     * showing it again.
     */
    private MethodsListDialog mDialog;
    
	public CallTools(Activity a_Activity) {
		mActivity = a_Activity;
	}
	
	/**
	 * Clears all three arrays first, so a kind whose flag is not set ends up null rather than
	 * keeping a previous contact's data. With a_Flags = 1 only the phone branch runs; with 3 both
	 * branches run.
	 */
	public void load(Uri a_ContactUri, int a_Flags){
		mPhones = null;
        mEmails = null;
        mAddress = null;
        
		if ((a_Flags & FLAG_PHONES) > 0) {
			mPhones = TMethodsField.loadPhones(mActivity, a_ContactUri);
		}
		if ((a_Flags & FLAG_METHODS) > 0) {
			loadMethods(a_ContactUri);
		}
	}
	
	public void setPhones(TMethodsField[] a_Phones){
		mPhones = a_Phones;
	}
	
	/**
	 * One loader call fills both lists; an empty list becomes null so the action methods only need
	 * a null check.
	 */
	private void loadMethods(Uri a_ContactUri) {
    	ArrayList<TMethodsField> emails = new ArrayList<TMethodsField>(5);
		ArrayList<TMethodsField> address = new ArrayList<TMethodsField>(5);
		TMethodsField.loadMethods(mActivity, a_ContactUri, emails, address);

		if (emails.size() > 0) {
		    mEmails = new TMethodsField[emails.size()];
		    emails.toArray(mEmails);
		} else {
		    mEmails = null;
		}

		if (address.size() > 0) {
		    mAddress = new TMethodsField[address.size()];
		    address.toArray(mAddress);
		} else {
		    mAddress = null;
		}
    }
	    
    /**
     * Does nothing when no phones were loaded; a single number is dialled directly without a
     * dialog.
     */
    public void call() {
        if (mPhones != null) {
            if (mPhones.length == 1) {
                callNumber(mActivity, mPhones[0].Value);
            } else {
                // mType must be set before showDialog, since both dialog creation and dismissal
                // read it.
                mType = PHONE;
                if (mDialog != null){
                	mDialog.setPhoneNumbers(mPhones);
                }
                mActivity.showDialog(1);
            }
        }
    }
    
    public void sendSms() {
        if (mPhones != null) {
            if (mPhones.length == 1) {
                sendSms(mActivity, mPhones[0].Value);
            } else {
            	mType = SMS;
            	if (mDialog != null){
                	mDialog.setPhoneNumbers(mPhones);
                }
                mActivity.showDialog(1);
            }
        }
    }
    
    public void sendEmail() {
        if (mEmails != null) {
            if (mEmails.length == 1) {
                sendEmail(mActivity, mEmails[0].Value);
            } else {
                mType = EMAIL;
                if (mDialog != null){
                	mDialog.setPhoneNumbers(mEmails);
                }
                mActivity.showDialog(1);
            }
        }
    }

    public void showMap() {
        if (mAddress != null) {
            if (mAddress.length == 1) {
                showMap(mActivity, mAddress[0].Value);
            } else {
                mType = ADDRESS;
                if (mDialog != null){
                	mDialog.setPhoneNumbers(mAddress);
                }
                mActivity.showDialog(1);
            }
        }
    }
    
	/**
	 * Handles only id 1 and returns null for any other id. The dialog is built from the array that
	 * matches mType, and a_Title is used only when a new dialog is built here.
	 */
	public Dialog onCreateDialog(int a_Id, CharSequence a_Title) {
    	Dialog dialog;
    	
        switch (a_Id) {
            case 1:
                switch (mType) {
                    case PHONE:
                        mDialog = new MethodsListDialog(mActivity, a_Title, mPhones);
                        break;

                    case SMS:
                        mDialog = new MethodsListDialog(mActivity, a_Title, mPhones);
                        break;

                    case EMAIL:
                        mDialog = new MethodsListDialog(mActivity, a_Title, mEmails);
                        break;

                    case ADDRESS:
                        mDialog = new MethodsListDialog(mActivity, a_Title, mAddress);
                        break;

                    default:
                        break;
                }
                // Registering this object makes closing the dialog run onDismiss, which carries
                // out the chosen action.
                if (mDialog != null) {
                    mDialog.setOnDismissListener(this);
                }
                dialog = mDialog;
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

	@Override
	public void onDismiss(DialogInterface aDialog) {
		if (aDialog != null && aDialog instanceof MethodsListDialog &&
				((MethodsListDialog)aDialog).getSelectedPhoneNumber() != null) {
        	switch (mType) {
        	case PHONE:
        		callNumber(mActivity, ((MethodsListDialog)aDialog).getSelectedPhoneNumber().Value);
        		break;
        	case SMS:
        		sendSms(mActivity, ((MethodsListDialog)aDialog).getSelectedPhoneNumber().Value);
        		break;
        	case EMAIL:
        		sendEmail(mActivity, ((MethodsListDialog)aDialog).getSelectedPhoneNumber().Value);
        		break;
        	case ADDRESS:
        		showMap(mActivity, ((MethodsListDialog)aDialog).getSelectedPhoneNumber().Value);
        		break;
			default:
				break;
        	}
        }
	}

	/**
	 * Builds the call intent without starting it, for callers that launch it themselves;
	 * Uri.fromParts handles escaping of the number.
	 */
	public static Intent callNumber(String a_PhoneNumber) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_CALL);
		i.setData(Uri.fromParts("tel", a_PhoneNumber, null));

		return (i);
	}

	/**
	 * Call intent aimed at voicemail through a fixed voicemail URI.
	 */
	public static Intent callVoicemail() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_CALL);
		i.setData(Uri.parse("voicemail:x"));
		return (i);
	}

	/**
	 * Returns true only when startActivity returned normally. A null number returns false without
	 * trying, and any exception, such as no activity able to handle the intent, is swallowed and
	 * gives false.
	 */
	public static boolean callNumber(Activity a_Activity, String a_PhoneNumber) {
	
		boolean result = false;
	
		Intent i = new Intent();
		if (a_PhoneNumber != null) {
			try {
				i.setAction(Intent.ACTION_CALL);
				i.setData(Uri.fromParts("tel", a_PhoneNumber, null));
				a_Activity.startActivity(i);
				result = true;
			} catch (Exception ex) {
			}
		}
		return (result);
	}

	public static Intent sendSms(String a_PhoneNumber) {
		// The smsto scheme opens a message editor addressed to the number; nothing is sent by this
		// intent itself.
		Intent intent = new Intent(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", a_PhoneNumber, null)));
		return (intent);
	}

	public static boolean sendSms(Activity a_Activity, String a_PhoneNumber) {

	    boolean result = false;
	    if (a_PhoneNumber != null) {
	        try {
	            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", a_PhoneNumber, null));
	            a_Activity.startActivity(intent);
	            result = true;
	        } catch (Exception ex) {
	        }
	    }
	    return (result);
	}

    /**
     * Uses a mailto SENDTO intent addressed to a_Email; the same null and failure rules as the SMS
     * helper apply.
     */
    public static boolean sendEmail(Activity a_Activity, String a_Email) {
    
        boolean result = false;
        if (a_Email != null) {
            try {
                Intent i = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", a_Email, null));
                a_Activity.startActivity(i);
                result = true;
            } catch (Exception ex) {
            }
        }
        return (result);
    }

    /**
     * The address is URL-encoded into a geo query, so "1 Main St" becomes geo:0,0?q=1+Main+St. A
     * null address throws inside URLEncoder.encode, is caught, and yields false.
     */
    public static boolean showMap(Activity a_Activity, String a_Address) {
    
        boolean result = false;
        try {
            StringBuffer bufferQuery = new StringBuffer("geo:0,0?q=");
            bufferQuery.append(URLEncoder.encode(a_Address, "UTF-8"));
    
            Uri geoUri = Uri.parse(bufferQuery.toString());
            result = showUri(a_Activity, geoUri);
        } catch (Exception ex) {
        }
        return (result);
    }
    
    
    /**
     * Opens any URI with ACTION_VIEW; returns false if no activity could be started.
     */
    public static boolean showUri(Activity a_Activity, Uri a_Uri) {
        
        boolean result = false;
        try {
            a_Activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, a_Uri));
            result = true;
        } catch (Exception ex) {
        }
        return (result);
    }
}
