/*
 * Describes one field of a form: its label, the slot it fills, its place in the display order,
 * validation flags and the value the user entered. The static tables map each slot id, Memo01 to
 * Memo80 plus four named slots, to a default label, and the lookups translate in either direction
 * by matching array positions. Equality and hashing use only Name, while sorting uses
 * DisplayIndex, so a sorted list follows display order.
 */
package com.midato.GeoJotPlus.Data;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

public class Attribute implements Comparable<Attribute>, Serializable, Cloneable {

    private static final long serialVersionUID = -7148762054317535274L;
    /**
     * Paired by index with AttributeNames: entry i here is the slot id whose default label is
     * AttributeNames[i]. Both hold 84 entries, and reordering one without the other breaks both
     * lookups.
     */
    private static final String[] AttributeTypes = {
            "Memo01", "Memo02", "Memo03", "Memo04", "Memo05", "Memo06", "Memo07", "Memo08", "Memo09", "Memo10",
            "Memo11", "Memo12", "Memo13", "Memo14", "Memo15", "Memo16", "Memo17", "Memo18", "Memo19", "Memo20",
            "Memo21", "Memo22", "Memo23", "Memo24", "Memo25", "Memo26", "Memo27", "Memo28", "Memo29", "Memo30",
            "Memo31", "Memo32", "Memo33", "Memo34", "Memo35", "Memo36", "Memo37", "Memo38", "Memo39", "Memo40",
            "Memo41", "Memo42", "Memo43", "Memo44", "Memo45", "Memo46", "Memo47", "Memo48", "Memo49", "Memo50",
            "Memo51", "Memo52", "Memo53", "Memo54", "Memo55", "Memo56", "Memo57", "Memo58", "Memo59", "Memo60",
            "Memo61", "Memo62", "Memo63", "Memo64", "Memo65", "Memo66", "Memo67", "Memo68", "Memo69", "Memo70",
            "Memo71", "Memo72", "Memo73", "Memo74", "Memo75", "Memo76", "Memo77", "Memo78", "Memo79", "Memo80",
            "Title", "Subject", "Comment", "Description"
    };
    private static final String[] AttributeNames = {
            "Field 1", "Field 2", "Field 3", "Field 4", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Field 10",
            "Field 11", "Field 12", "Field 13", "Field 14", "Field 15", "Field 16", "Field 17", "Field 18", "Field 19", "Field 20",
            "Field 21", "Field 22", "Field 23", "Field 24", "Field 25", "Field 26", "Field 27", "Field 28", "Field 29", "Field 30",
            "Field 31", "Field 32", "Field 33", "Field 34", "Field 35", "Field 36", "Field 37", "Field 38", "Field 39", "Field 40",
            "Field 41", "Field 42", "Field 43", "Field 44", "Field 45", "Field 46", "Field 47", "Field 48", "Field 49", "Field 50",
            "Field 51", "Field 52", "Field 53", "Field 54", "Field 55", "Field 56", "Field 57", "Field 58", "Field 59", "Field 60",
            "Field 61", "Field 62", "Field 63", "Field 64", "Field 65", "Field 66", "Field 67", "Field 68", "Field 69", "Field 70",
            "Field 71", "Field 72", "Field 73", "Field 74", "Field 75", "Field 76", "Field 77", "Field 78", "Field 79", "Field 80",
            "Title", "Subject", "Comment", "Description"
    };

    /**
     * Returns the static array itself, the same instance the lookups read.
     */
    public static String[] getAttributeTypes() {
        return AttributeTypes;
    }

    public static String[] getAttributeNames() {
        return AttributeNames;
    }

    /**
     * Stays null when the user-value constructor is used; only the two definition constructors set
     * it.
     */
    private ArrayList<Value> Values;

    private String Name = "";
    private String UniqueId = "";
    /**
     * Set to -1 until assigned; compareTo calls compareTo on this Integer, so it must not be null
     * on either side when sorting.
     */
    private Integer DisplayIndex = -1;
    private Integer Visible = 0;
    private String DefaultValue = "";
    private Boolean Required = false;
    private Boolean RetainValue = false;
    private Boolean AutoIncrement = false;
    private Boolean UserInput = true;
    private String Description = "";
    private String UserValue = "";

    // Attribute holding a user value
    public Attribute(String name, String uniqueid, Integer displayIndex, Integer visible, String userValue) {
        Name = name;
        UniqueId = uniqueid;
        DisplayIndex = displayIndex;
        Visible = visible;
        // Only these five fields are set; the flags keep their defaults, e.g. Required false and
        // UserInput true, and DefaultValue stays empty.
        UserValue = userValue;
    }

    // Attribute definition with an empty value list
    public Attribute(String name, String uniqueid, Integer displayIndex, Integer visible, String defaultValue,
                     String description, Boolean required, Boolean retainValue, Boolean autoincrement, Boolean userInput) {
        Name = name;
        UniqueId = uniqueid;
        DisplayIndex = displayIndex;
        // The list starts empty and UserValue stays empty; unlike the value-list constructor, the
        // default is not copied into the user value.
        Values = new ArrayList<>(0);
        Visible = visible;
        DefaultValue = defaultValue;
        Required = required;
        RetainValue = retainValue;
        AutoIncrement = autoincrement;
        UserInput = userInput;
        Description = description;
    }

    // Attribute definition with values; the user value starts as the default
    public Attribute(String name, String uniqueid, Integer displayIndex, String defaultValue,
                     String description, Boolean required, Boolean retainValue, Boolean autoincrement, Boolean userInput, ArrayList<Value> values) {
        Name = name;
        UniqueId = uniqueid;
        DisplayIndex = displayIndex;
        // The list is stored as passed, not copied, so later changes by the caller show here.
        // Visible is not a parameter and keeps its default of 0.
        Values = values;
        DefaultValue = defaultValue;
        Description = description;
        UserValue = defaultValue;
        Required = required;
        RetainValue = retainValue;
        AutoIncrement = autoincrement;
        UserInput = userInput;
    }

    /**
     * Linear search over AttributeTypes: "Memo05" is found at index 4 and yields "Field 5",
     * "Title" yields "Title", and an unknown id or null yields an empty string.
     */
    public static String getNameFromUniqueID(String uniqueID) {
        for (int i = 0; i < AttributeTypes.length; i++) {
            if (AttributeTypes[i].equals(uniqueID)) {
                return AttributeNames[i];
            }
        }
        return "";
    }

    /**
     * Reverse of the lookup above: "Field 12" sits at index 11 and yields "Memo12"; a label not in
     * the table yields an empty string.
     */
    public static String getUniqueIdFromName(String name) {
        for (int i = 0; i < AttributeNames.length; i++) {
            if (AttributeNames[i].equals(name)) {
                return AttributeTypes[i];
            }
        }
        return "";
    }

    @Override
    public Attribute clone() throws CloneNotSupportedException {
        // Object.clone copies the fields only, so the clone shares the same Values list with the
        // original, and adding a Value to one shows in the other.
        return (Attribute) super.clone();
    }

    @Override
    public String toString() {
        return Name + " = " + UserValue;
    }

    /**
     * Default label for this attribute's slot, or an empty string when UniqueId is not in the
     * table.
     */
    public String getUniqueIdName() {
        return getNameFromUniqueID(UniqueId);
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public Boolean getRequired() {
        return Required;
    }

    public void setRequired(Boolean required) {
        Required = required;
    }

    public ArrayList<Value> getValues() {
        return Values;
    }

    public void setValues(ArrayList<Value> values) {
        Values = values;
    }

    public String getUniqueId() {
        return UniqueId;
    }

    public void setUniqueId(String uniqueId) {
        UniqueId = uniqueId;
    }

    public Integer getDisplayIndex() {
        return DisplayIndex;
    }

    public void setDisplayIndex(Integer displayIndex) {
        DisplayIndex = displayIndex;
    }

    public Integer getVisible() {
        return Visible;
    }

    public void setVisible(Integer visible) {
        Visible = visible;
    }

    public Boolean getUserInput() {
        return UserInput;
    }

    public void setUserInput(Boolean userInput) {
        UserInput = userInput;
    }

    public String getDefaultValue() {
        return DefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        DefaultValue = defaultValue;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getUserValue() {
        return UserValue;
    }

    public void setUserValue(String userValue) {
        UserValue = userValue;
    }

    @Override
    public int hashCode() {
        // Built from Name alone, matching equals, so two attributes with the same name but
        // different slots hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((Name == null) ? 0 : Name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Attribute other = (Attribute) obj;
        // Names are compared with null treated as equal to null; other fields such as UniqueId and
        // UserValue are ignored.
        if (Name == null) {
            if (other.Name != null)
                return false;
        } else if (!Name.equals(other.Name))
            return false;
        return true;
    }

    @Override
    public int compareTo(@NonNull Attribute another) {
        // Orders by DisplayIndex ascending, so an attribute at 2 sorts before one at 5; attributes
        // with equal indexes compare as 0 even if their names differ.
        return DisplayIndex.compareTo(another.DisplayIndex);
    }

    public Boolean getRetainValue() {
        return RetainValue;
    }

    public void setRetainValue(Boolean retainValue) {
        RetainValue = retainValue;
    }

    public Boolean getAutoIncrement() {
        return AutoIncrement;
    }

    public void setAutoIncrement(Boolean autoIncrement) {
        AutoIncrement = autoIncrement;
    }
}
