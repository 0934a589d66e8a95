package com.dalvato.sync.parser;

/**
 * Informations sur le périphérique (DevInf)
 */
public class TDevInf {

  /* ---- Caracteristiques générales de l'appareil ---- */
  public String VersionDtd;
  /**
   * There is no constructor, so the string fields and DataStores stay null and the flags stay
   * false until they are set.
   */
  public String Manufacturer;
  public String DeviceType;
  public String DeviceId;
  public String Model;

  public boolean SupportNumberOfChanges;

  /* ---- support des objets volumineux ---- */
  public boolean SupportLargeObjs;

  /* ---- informations facultatives ---- */
  public String Language;
  public String Hardware;
  public String Software;
  public String Firmware;
  public boolean Utc;

  /* ---- Informations relatives aux bases de données de l'appareil ---- */
  public TDataStore[] DataStores;

}
