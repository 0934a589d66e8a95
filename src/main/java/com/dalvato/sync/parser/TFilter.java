package com.dalvato.sync.parser;

/**
 * Représentation java de la balise Filter
 *
 */
public class TFilter {

  /* ---- type du filtre (balise Meta) ---- */
  public String Type;

  /* ---- type correspondant au record ---- */
  public String RecordGrammar;

  /* ---- type correspondant au champ ---- */
  public String FieldType;

  public String Record;

  /* ---- ensemble des propriétés du champ ---- */
  public TProperty[] FieldProperties;

  public String FilterType;

  /**
   * Converti l'information contenue dans l'objet TFilter en une
   * instance de la classe TMetaInf
   * @return TMetaInf
   */
  public TMetaInf getMetaInf() {
    // Only Type goes into the Meta; record and field data travel through getItemRecord and
    // getItemField.
    TMetaInf metaInf = new TMetaInf();
    metaInf.Type = Type;
    return metaInf;
  }

  /**
   * Converti le record de l'objet TFilter en une
   * instance de la classe TItem
   * @return TItem
   */
  public TItem getItemRecord() {
    TItem item = new TItem();

    // A null or empty grammar or record leaves Meta or Data null, so an empty filter yields a bare
    // TItem.
    if(RecordGrammar != null && RecordGrammar.length() > 0) {
      item.Meta = new TMetaInf();
      item.Meta.Type = RecordGrammar;
    }
    if(Record != null && Record.length() > 0) {
      // getBytes uses the platform default charset, so the bytes depend on the runtime encoding.
      item.Data = Record.getBytes();
    }

    return item;
  }

  /**
   * Converti le champ de l'objet TFilter en une
   * instance de la classe TItem
   * @return TItem
   */
  public TItem getItemField() {
    TItem item = new TItem();
    if(FieldType != null && FieldType.length() > 0) {
      item.Meta = new TMetaInf();
      item.Meta.Type = FieldType;
    }
    if(FieldProperties != null && FieldProperties.length > 0) {
      // The array is shared, not copied, and an empty array is treated like null.
      item.Properties = FieldProperties;
    }
    return item;
  }
}
