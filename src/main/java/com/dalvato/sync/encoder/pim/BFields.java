/*
 * Keeps a catalogue of the fields a PIM list offers, indexed both by numeric id and by name, where
 * each field may carry bit-flag attributes, named array components and a preferred marker. Fields
 * must be registered first with addField or addExtendedField; attributes, components and the
 * preferred flag can only be attached to an already registered id. Each field, attribute and
 * component holds its own Supported flag, which resetSupported clears and the setSupported methods
 * or a stream read set again by name or id. Only those Supported flags are saved and restored
 * through the persistent-object stream methods, so the catalogue itself must be rebuilt the same
 * way before loading.
 */
package com.dalvato.sync.encoder.pim;

import com.dalvato.sync.dao.BPersistentObject;
import com.dalvato.sync.pim.Contact;
import com.dalvato.sync.pim.PIMList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fields class that contains all fields, attributes and components supported by
 * specifiled PIMList
 */
public class BFields extends BPersistentObject {

    /**
     * Id of database
     */
    private int             _dbId;

    /**
     * Object id of database
     */
    private String          _objectId;

    /**
     * List that decides which plain fields may be added and which attribute bits and array
     * elements are accepted; extended fields skip the field check.
     */
    private PIMList         _pimList;

    /**
     * Both maps hold the same TField objects, so a change through one lookup shows through the
     * other.
     */
    private Hashtable<Integer, TField> _fieldsById;

    /**
     * Keyed by the exact, case-sensitive name given to addField; a later field with the same name
     * replaces the earlier entry here only.
     */
    private Hashtable<String, TField> _fieldsByName;

    /**
     * Per-field record: the field's own id, name and Supported flag, its optional attribute maps
     * (created on first addAttributes) and its component array (created by setComponents).
     */
    private class TField {
        private TNamedId Field;

        private boolean Updatable;

        private boolean Extended;

        private boolean HasPreferred;

        private Hashtable<Integer, TNamedId> AttributesById;

        private Hashtable<String, TNamedId> AttributesByName;

        private TNamedId[] Components;
    }

    /**
     * Pairs an id with a display name and a mutable Supported flag; used for fields, attributes
     * (id is a bit mask) and components (id is the array index).
     */
    private class TNamedId {
        private int     Id;

        private String  Name;

        private boolean Supported;

        private TNamedId(int a_Id, String a_Name, boolean a_Supported) {
            Id = a_Id;
            Name = a_Name;
            Supported = a_Supported;
        }
    }

    /**
     * Both maps start empty, so every lookup fails until fields are added.
     */
    public BFields(PIMList a_PimList) {
        super(a_PimList.getParameters());

        _pimList = a_PimList;

        _fieldsById = new Hashtable<Integer, TField>();

        _fieldsByName = new Hashtable<String, TField>();
    }

    public void setDatabaseId(int a_DatabaseId) {
        _dbId = a_DatabaseId;
    }

    public int getDatabaseId() {
        return _dbId;
    }

    public void setObjectId(String a_ObjetctId) {
        _objectId = a_ObjetctId;
    }

    public boolean addField(int a_Id, String a_Name) {
        return addField(a_Id, a_Name, false);
    }

    /**
     * Extended fields are accepted even when the PIM list does not report the id as supported.
     */
    public boolean addExtendedField(int a_Id, String a_Name) {
        return addField(a_Id, a_Name, true);
    }

    /**
     * Returns false and stores nothing for a null or empty name, a negative id, or a non-extended
     * id the PIM list rejects. Re-adding an id replaces the whole TField, dropping any attributes
     * and components it had.
     */
    private boolean addField(int a_Id, String a_Name, boolean a_Extended) {
        if ((a_Name == null) || (a_Name.length() < 1) || (a_Id < 0)) {
            return false;
        }

        // This check short-circuits for extended fields, so isSupportedField is only asked about
        // plain ones.
        if ((!a_Extended) && (!_pimList.isSupportedField(a_Id))) {
            return false;
        }

        TField field = new TField();

        // New fields start as Supported, so isSupported is true for them until resetSupported
        // runs.
        field.Field = new TNamedId(a_Id, a_Name, true);
        field.HasPreferred = false;
        field.Extended = a_Extended;
        field.Updatable = determineUpdatableField(a_Id);

        // Registered under both keys so lookups by id and by name reach the same record.
        _fieldsById.put(new Integer(a_Id), field);
        _fieldsByName.put(a_Name, field);

        return true;
    }

    private boolean determineUpdatableField(int a_Field) {
        return true;
    }

    /**
     * Accepts an attribute only if its bits are exactly covered by whole entries of the PIM list's
     * supported attributes. With supported {1,2,4,8}, id 3 collects 1 and 2 and gives 3, so it is
     * added; id 16 collects nothing and is refused.
     */
    public boolean addAttributes(int a_FieldId,
                                 int a_AttributesId,
                                 String a_AttributesName) {
        if ((a_FieldId < 0) || (a_AttributesId < 0) || (a_AttributesName == null) || (a_AttributesName.length() < 1)) {
            return false;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if (field == null) {
            return false;
        }

        // Builds the union of every supported entry that shares at least one bit with the
        // requested id. If an entry is 3 and the request is 1, the union becomes 3 and the request
        // is refused, because it would split that entry.
        int id = 0;

        int[] supported = _pimList.getSupportedAttributes(a_FieldId);

        if (supported != null) {
            for (int i = 0; i < supported.length; i++) {
                if ((supported[i] & a_AttributesId) != 0) {
                    id |= supported[i];
                }
            }
        }

        // An id of 0 passes this test as well, since no entry overlaps it and the union stays 0.
        if (id != a_AttributesId) {
            return false;
        }

        TNamedId attribute = null;

        // Stored in both attribute maps, so a repeated id or name overwrites the earlier entry
        // under that key.
        attribute = new TNamedId(a_AttributesId, a_AttributesName, true);

        if (field.AttributesById == null) {
            field.AttributesById = new Hashtable<Integer, TNamedId>();
        }

        field.AttributesById.put(new Integer(a_AttributesId), attribute);

        if (field.AttributesByName == null) {
            field.AttributesByName = new Hashtable<String, TNamedId>();
        }

        field.AttributesByName.put(a_AttributesName, attribute);

        return true;
    }

    /**
     * Replaces any earlier component array. Each component's id is its position in a_Components,
     * and all start unsupported until setSupportedComponents or a stream read marks them.
     */
    public boolean setComponents(int a_FieldId, String[] a_Components) {
        if ((a_FieldId < 0) || (a_Components == null)) {
            return false;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if (field == null) {
            return false;
        }

        field.Components = new TNamedId[a_Components.length];

        for (int i = 0; i < a_Components.length; i++) {
            field.Components[i] = new TNamedId(i, a_Components[i], false);
        }

        return true;
    }

    /**
     * The preferred flag is per field, not per attribute; getComponentsList turns it into a
     * leading PREFERRED entry.
     */
    public boolean setPreferred(int a_FieldId, boolean a_Preferred) {
        if (a_FieldId < 0) {
            return false;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if (field == null) {
            return false;
        }

        field.HasPreferred = a_Preferred;

        return true;
    }

    /**
     * The result depends on the field's flag alone; a_AttributesId is not consulted.
     */
    public boolean hasPreferred(int a_FieldId, int a_AttributesId) {
        if (a_FieldId < 0)
            return false;

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if (field == null)
            return false;

        return field.HasPreferred;
    }

    /**
     * A field is supported only while its own flag is set; the attribute is then looked up by its
     * exact combined id, not bit by bit.
     */
    public boolean isSupported(int a_FieldId, int a_AttributesId) {
        if (a_FieldId < 0) {
            return false;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if ((field == null) || (field.Field == null) || (field.Field.Supported == false)) {
            return false;
        }

        // Zero means no attribute was asked for, so the field's own flag decides.
        if (a_AttributesId == 0) {
            return true;
        }

        if (field.AttributesById == null) {
            return false;
        }

        TNamedId attribute = field.AttributesById.get(new Integer(a_AttributesId));

        if (attribute == null) {
            return false;
        }

        return attribute.Supported;
    }

    /**
     * Unknown or negative ids answer false, the same as a field that is not updatable.
     */
    public boolean isUpdatable(int a_FieldId) {
        if (a_FieldId < 0) {
            return false;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if (field == null) {
            return false;
        }

        return field.Updatable;
    }

    public boolean isExtended(int a_FieldId) {
        if (a_FieldId < 0) {
            return false;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if (field == null) {
            return false;
        }

        return field.Extended;
    }

    /**
     * Returns null both for a negative id and for an id never registered.
     */
    public String getFieldName(int a_FieldId) {
        if (a_FieldId < 0) {
            return null;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if (field == null) {
            return null;
        }

        return field.Field.Name;
    }

    /**
     * Returns -1 when the name is null, empty or not registered; the lookup is case-sensitive.
     */
    public int getFieldId(String a_FieldName) {
        if ((a_FieldName == null) || (a_FieldName.length() < 1)) {
            return -1;
        }

        TField field = _fieldsByName.get(a_FieldName);

        if (field == null) {
            return -1;
        }

        return field.Field.Id;
    }

    public String getAttributesName(int a_FieldId, int a_AttributesId) {
        if ((a_FieldId < 0) || (a_AttributesId < 0)) {
            return null;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if (field == null) {
            return null;
        }

        if (field.AttributesById == null) {
            return null;
        }

        TNamedId attribute = field.AttributesById.get(new Integer(a_AttributesId));

        if (attribute == null) {
            return null;
        }

        return attribute.Name;
    }

    /**
     * The attribute is looked up by its exact registered name inside the named field, so a
     * combined name such as "WORK,VOICE" must match its stored order.
     */
    public int getAttributesId(String a_FieldName, String a_AttributesName) {
        if ((a_FieldName == null)
                || (a_FieldName.length() < 1)
                || (a_AttributesName == null)
                || (a_AttributesName.length() < 1)) {
            return -1;
        }

        TField field = _fieldsByName.get(a_FieldName);

        if (field == null) {
            return -1;
        }

        if (field.AttributesByName == null) {
            return -1;
        }

        TNamedId attribute = field.AttributesByName.get(a_AttributesName);

        if (attribute == null) {
            return -1;
        }

        return attribute.Id;
    }

    /**
     * Returns the supported fields for this contact
     * 
     * @return the supported fields
     */
    public int[] getSupportedFields() {
        // The same array is returned whatever PIM list this object was built with.
        return Contact._supportedFields;
    }

    /**
     * Returns, for each component of the field, whether it is supported. The
     * array index matches the component id.
     * 
     * @param a_FieldId a field constant
     * @return a boolean for each component of the field, or null if the field
     *         is unknown or has no components
     */
    public boolean[] getSupportedComponents(int a_FieldId) {
        // Index i of the result is the component whose id is i, because setComponents assigns ids
        // by position.
        if (a_FieldId < 0) {
            return null;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if ((field == null) || (field.Components == null) || (field.Components.length < 1)) {
            return null;
        }

        // Null slots in the component array leave the matching entry false.
        boolean[] result = new boolean[field.Components.length];

        for (int i = 0; i < field.Components.length; i++) {
            if (field.Components[i] != null) {
                result[i] = field.Components[i].Supported;
            }
        }

        return result;
    }

    /**
     * Returns names of supported components only, in component order, or null if the field is
     * unknown, has none, or none are marked supported.
     */
    public String[] getSupportedComponentsName(int a_FieldId) {
        if (a_FieldId < 0) {
            return null;
        }

        TField field = _fieldsById.get(new Integer(a_FieldId));

        if ((field == null) || (field.Components == null) || (field.Components.length < 1)) {
            return null;
        }

        // First pass counts matches so the result array can be sized exactly; the second pass
        // fills it in the same order.
        int count = 0;

        for (int i = 0; i < field.Components.length; i++) {
            if ((field.Components[i] != null)
                    && field.Components[i].Supported) {
                count++;
            }
        }

        if (count == 0) {
            return null;
        }

        String[] result = new String[count];

        int count1 = 0;

        for (int i = 0; i < field.Components.length; i++) {
            if ((field.Components[i] != null)
                    && field.Components[i].Supported) {
                result[count1++] = field.Components[i].Name;
            }
        }

        return result;
    }

    /**
     * Lists names of registered fields that are extended or still reported supported by the PIM
     * list; order follows the Hashtable and is not fixed. Returns null rather than an empty array.
     */
    public String[] getFieldsList() {
        if (_fieldsByName == null) {
            return null;
        }

        Enumeration<TField> fields = _fieldsByName.elements();

        if (fields == null) {
            return null;
        }

        Vector<String> names = new Vector<String>();

        while (fields.hasMoreElements()) {
            TField field = fields.nextElement();

            if (field == null)
                continue;

            if (field.Field == null)
                continue;

            if (field.Field.Name == null)
                continue;

            // Re-checks the PIM list at call time, so a plain field it no longer supports is left
            // out even though it stays registered.
            if ((!field.Extended) && (!_pimList.isSupportedField(field.Field.Id))) {
                continue;
            }

            names.addElement(field.Field.Name);
        }

        if (names.size() < 1) {
            return null;
        }

        String[] result = new String[names.size()];

        names.copyInto(result);

        return result;
    }

    /**
     * List of attributes for this field
     * 
     * @return array of String the list of attributes for this field. Return
     *         null if there is no attributes
     */
    public String[] getAttributesList(String a_FieldName) {
        // Filters the field's attributes against the PIM list's current attribute mask; returns
        // null if the field or its attributes are missing, the list reports none, or nothing
        // passes.
        TField field = _fieldsByName.get(a_FieldName);

        if ((field == null) || (field.AttributesByName == null)) {
            return null;
        }

        Enumeration<TNamedId> attributes = field.AttributesByName.elements();

        if (attributes == null) {
            return null;
        }

        int[] supported = _pimList.getSupportedAttributes(field.Field.Id);

        if ((supported == null) || (supported.length < 1)) {
            return null;
        }

        // Folds all supported entries into element 0, giving one mask. With supported {1,2,4} the
        // mask is 7.
        for (int i = 1; i < supported.length; i++) {
            supported[0] |= supported[i];
        }

        Vector<String> names = new Vector<String>();

        while (attributes.hasMoreElements()) {
            TNamedId attribute = attributes.nextElement();

            if (attribute == null)
                continue;

            if (attribute.Name == null)
                continue;

            // Keeps an attribute only if all its bits are in the mask: with mask 7, id 3 passes
            // and id 8 is dropped.
            if ((attribute.Id & supported[0]) != attribute.Id) {
                continue;
            }

            names.addElement(attribute.Name);
        }

        if (names.size() < 1) {
            return null;
        }

        String[] result = new String[names.size()];

        names.copyInto(result);

        return result;
    }

    /**
     * Returns null only when the field is unknown, or has neither components nor a preferred flag,
     * or when the final list is empty.
     */
    public String[] getComponentsList(String a_FieldName) {
        TField field = _fieldsByName.get(a_FieldName);

        if ((field == null) || ((field.Components == null) && (!field.HasPreferred))) {
            return null;
        }

        Vector<String> names = new Vector<String>();

        // PREFERRED always comes first when present, ahead of any component names.
        if (field.HasPreferred) {
            names.addElement("PREFERRED");
        }

        if (field.Components != null) {
            for (int i = 0; i < field.Components.length; i++) {
                if (field.Components[i] == null)
                    continue;

                if (field.Components[i].Name == null)
                    continue;

                // Each component is checked by its index-based id against the PIM list, so this
                // listing ignores the stored Supported flags.
                if (!_pimList.isSupportedArrayElement(field.Field.Id,
                                                      field.Components[i].Id)) {
                    continue;
                }

                names.addElement(field.Components[i].Name);
            }
        }

        if (names.size() < 1) {
            return null;
        }

        String[] result = new String[names.size()];

        names.copyInto(result);

        return result;
    }

    /**
     * Clears every Supported flag on fields, attributes and components, but keeps the catalogue
     * itself; callers then mark what is supported again.
     */
    public void resetSupported() {
        if ((_fieldsById == null) || (_fieldsById.size() < 1))
            return;

        Enumeration<TField> fields = _fieldsById.elements();

        while (fields.hasMoreElements()) {
            TField field = fields.nextElement();

            if (field == null)
                continue;

            if (field.Field != null) {
                field.Field.Supported = false;
            }

            if ((field.AttributesById != null)
                    && (field.AttributesById.size() > 0)) {
                Enumeration<TNamedId> attributes = field.AttributesById
                        .elements();

                while (attributes.hasMoreElements()) {
                    TNamedId attribute = attributes.nextElement();

                    if (attribute != null) {
                        attribute.Supported = false;
                    }
                }
            }

            if (field.Components != null) {
                for (int i = 0; i < field.Components.length; i++) {
                    if (field.Components[i] == null)
                        continue;

                    field.Components[i].Supported = false;
                }
            }
        }

        // Flags the object as changed so the cleared state is picked up for saving.
        setHasChanged(true);
    }

    /**
     * Marks one field supported by exact name; unknown names are ignored silently.
     */
    public void setSupportedField(String a_FieldName) {
        if (_fieldsByName == null)
            return;

        TField field = _fieldsByName.get(a_FieldName);

        if ((field == null) || (field.Field == null)) {
            return;
        }

        field.Field.Supported = true;
    }

    /**
     * Marks attributes supported by name; a_AttributesNames must not be null and no entry may be
     * null, since each is dereferenced. Names that match nothing are skipped.
     */
    public void setSupportedAttributes(String a_FieldName,
                                       String[] a_AttributesNames) {
        if (_fieldsByName == null)
            return;

        TField field = _fieldsByName.get(a_FieldName);

        if (field == null || field.AttributesByName == null)
            return;

        for (int i = 0; i < a_AttributesNames.length; i++) {

            String attributeName = null;

            // For a field named TEL (any case), short names are widened to combined names: HOME
            // becomes "HOME,VOICE", WORK becomes "WORK,VOICE" and CELL becomes "X-UNTYPED,CELL".
            if (a_FieldName.equalsIgnoreCase("TEL")) {
                if (a_AttributesNames[i].equalsIgnoreCase("HOME")) {
                    attributeName = "HOME,VOICE";
                } else if (a_AttributesNames[i].equalsIgnoreCase("WORK")) {
                    attributeName = "WORK,VOICE";
                } else if (a_AttributesNames[i].equalsIgnoreCase("CELL")) {
                    attributeName = "X-UNTYPED,CELL";
                } else {
                    attributeName = a_AttributesNames[i];
                }
            } else {
                attributeName = a_AttributesNames[i];
            }

            // Only the first two comma parts take part in the lookups below; any further parts are
            // ignored.
            String[] attributes = attributeName.split(",");

            TNamedId attribute;

            // have to test both ways (AAA,BBB and BBB,AAA)
            if (attributes.length == 1) {
                // With a single part, the original name is looked up, not the mapped one, so case
                // must match the stored name.
                attribute = field.AttributesByName.get(a_AttributesNames[i]);
            } else {
                // For "X-UNTYPED,CELL" the first lookup tries "X-UNTYPED,CELL" and, if absent, the
                // next tries "CELL,X-UNTYPED".
                StringBuffer temp = new StringBuffer(attributeName.length() + 1);
                temp.append(attributes[0]).append(',').append(attributes[1]);
                attribute = field.AttributesByName.get(temp.toString());

                if (attribute == null) {
                    StringBuffer temp1 = new StringBuffer(attributeName.length() + 1);
                    temp1.append(attributes[1]).append(',').append(attributes[0]);
                    attribute = field.AttributesByName.get(temp1.toString());
                }
            }
            if (attribute != null) {
                attribute.Supported = true;
            }
        }
    }

    /**
     * Marks each component whose name exactly equals one of a_Components; a_Components must not be
     * null. Unmatched names are ignored.
     */
    public void setSupportedComponents(String a_FieldName,
                                       String[] a_Components) {
        if (_fieldsByName == null)
            return;

        TField field = _fieldsByName.get(a_FieldName);

        if ((field == null) || (field.Components == null)) {
            return;
        }

        // The inner loop stops at the first match, since one match is enough to mark a component.
        for (int i = 0; i < field.Components.length; i++) {
            for (int j = 0; j < a_Components.length; j++) {
                if ((field.Components[i] != null)
                        && (field.Components[i].Name != null)
                        && (field.Components[i].Name.equals(a_Components[j]))) {
                    field.Components[i].Supported = true;
                    break;
                }
            }
        }
    }

    /**
     * @see BPersistentObject#getObjectId()
     */
    public String getObjectId() {
        return _objectId;
    }

    /**
     * @see BPersistentObject#setDefaultValues()
     */
    public void setDefaultValues() {
    }

    /**
     * @see BPersistentObject#readInfosFromInputStream(DataInputStream)
     */
    public void readInfosFromInputStream(DataInputStream a_DataInputStream)
            throws IOException {
        // Set once any field id in the stream matches a registered field; stays false for an empty
        // stream or one with only unknown ids.
        boolean valid = false;

        // The stream holds only supported ids, so the catalogue must already be built before
        // reading; attributes and components missing from it are never restored.
        if (_fieldsById == null) {
            setLoadedSuccesfully(false);
            return;
        }

        // Starts from all-unsupported so anything absent from the stream stays unsupported.
        resetSupported();

        // Each record is a field id, then attribute ids ended by -1, then component ids ended by
        // -1. Requiring more than 3 available bytes makes sure a whole int remains before each
        // read.
        while (a_DataInputStream.available() > 3) {
            int id = a_DataInputStream.readInt();

            TField field = _fieldsById.get(new Integer(id));

            boolean found = ((field != null) && (field.Field != null));

            if (found) {
                valid = true;
                field.Field.Supported = true;
            }

            // Attribute ids are still read for unknown fields so the stream stays aligned with the
            // next record.
            while (a_DataInputStream.available() > 3) {
                id = a_DataInputStream.readInt();

                if (id == -1) {
                    break;
                }

                if (found && (field.AttributesById != null)) {
                    TNamedId attribute = field.AttributesById.get(new Integer(id));

                    if (attribute != null) {
                        attribute.Supported = true;
                    }
                }
            }

            // Component ids are compared against the index-based ids set by setComponents.
            while (a_DataInputStream.available() > 3) {
                id = a_DataInputStream.readInt();

                if (id == -1) {
                    break;
                }

                if (found && (field.Components != null)) {
                    for (int i = 0; i < field.Components.length; i++) {
                        if ((field.Components[i] != null)
                                && (field.Components[i].Id) == id) {
                            field.Components[i].Supported = true;
                        }
                    }
                }
            }
        }

        // Reports a failed load when no known field was found, which also covers an empty stream.
        if (!valid) {
            setLoadedSuccesfully(false);
        }
    }

    /**
     * @see BPersistentObject#writeInfosToOutputStream(DataOutputStream)
     */
    public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream)
            throws IOException {
        // Writes one record per supported field in the format the read method expects; field order
        // follows the Hashtable and the reader does not depend on it.
        if (_fieldsById == null)
            return;

        Enumeration<TField> fields = _fieldsById.elements();

        if (fields == null)
            return;

        while (fields.hasMoreElements()) {
            TField field = fields.nextElement();

            if ((field == null) || (field.Field == null)) {
                continue;
            }

            if (!field.Field.Supported) {
                continue;
            }

            // Unsupported fields are skipped entirely, so nothing about them is written.
            a_DataOutputStream.writeInt(field.Field.Id);

            if (field.AttributesById != null) {
                Enumeration<TNamedId> attributes = field.AttributesById.elements();

                if (attributes != null) {
                    while (attributes.hasMoreElements()) {
                        TNamedId attribute = attributes.nextElement();

                        if (attribute == null)
                            continue;

                        if (!attribute.Supported)
                            continue;

                        a_DataOutputStream.writeInt(attribute.Id);
                    }
                }
            }

            // This terminator is written even when no attributes follow, so the reader always
            // finds the end of the attribute list.
            a_DataOutputStream.writeInt(-1);

            if (field.Components != null) {
                for (int i = 0; i < field.Components.length; i++) {
                    if (field.Components[i] == null)
                        continue;

                    if (!field.Components[i].Supported)
                        continue;

                    a_DataOutputStream.writeInt(field.Components[i].Id);
                }
            }

            // Ends the component list; a field with no supported components still gets an empty
            // list.
            a_DataOutputStream.writeInt(-1);
        }
    }

}
