/*
 * Holds one model value tagged as int, double or string, with a separate flag that marks when no
 * value is set. Each typed setValue overload replaces the type tag and derives novalue from a
 * type-specific sentinel. The getters convert from whichever type is stored, so a variant can be
 * read as any type. setValueFromString parses text into the current type, so it relies on the tag
 * left by an earlier constructor or setValue.
 */
package com.sl.gmsjrt;

import java.io.Serializable;

/**
 * GmsVariant - class used for variables in GMS model.
 *
 */
public class GmsVariant implements Serializable {

    // individual type flags (bit mask).
    final static int INT = 0x02;
    final static int STR = 0x100;    // string
    final static int REAL = 0x08;    // double

    int type;
    public boolean novalue;       // flag to indicate that a value of the appropriate type has not been set.

    /**
     * Untyped until a setter runs: the getters then return 0, 0.0 or "", and setValueFromString
     * stores the text as a string.
     */
    public GmsVariant() {
        type = 0;
        novalue = true;
    }

    public GmsVariant(GmsVariant gv) {
        setValue(gv);
    }

    public GmsVariant(String s) {
        setValue(s);
    }

    public GmsVariant(double d) {
        setValue(d);
    }

    public GmsVariant(int i) {
        setValue(i);
    }


    public void setValue(int i) {
        type = INT;
        intValue = i;
        // Integer.MIN_VALUE is the int sentinel for no value.
        novalue = (i == Integer.MIN_VALUE);
    }
    public void setValue(double d) {
        type = REAL;
        doubleValue = d;
        // Negative infinity is the double sentinel for no value.
        novalue = (d == Double.NEGATIVE_INFINITY);
    }
    public void setValue(String s) {
        type = STR;
        // Null is stored as empty text but is still typed as a string.
        stringValue = (s != null) ? s : "";
        novalue = (s == "__gms$NVs"); // no length check - typically "" is not the appropriate "NoValue"!
    }

    public void setValue(GmsVariant gv) {
        type = gv.type;
        intValue = gv.intValue;
        doubleValue = gv.doubleValue;
        stringValue = gv.stringValue;
        novalue = gv.novalue;
    }

    public void setValueFromString(String s) {
        switch (type) {
        case INT:
            setValue(GmsModel.g$atoi(s));
            break;
        case REAL:
            setValue(GmsModel.g$atof(s));
            break;
        default:
            setValue(s);
        }
    }

    public int getIntValue() {
        switch (type) {
            case INT:
                return intValue;

            case REAL:
                // Math.round yields a long that is cast to int, so 2.5 becomes 3 and -2.5 becomes
                // -2.
                return (int) Math.round(doubleValue);

            case STR:
                return GmsModel.g$atoi(stringValue);


        }
        return 0;
    }

    public double getDoubleValue() {
        switch (type) {
            case REAL:
                    return doubleValue;

            case INT:
                return (double) intValue;

            case STR:
                return GmsModel.g$atof(stringValue);


        }
        return 0.0;
    }

    public String getStringValue() {
        switch (type) {
            case INT:
                    return Integer.toString(intValue);

            case REAL:
                    return Double.toString(doubleValue);

            case STR:
                return (stringValue != null) ? stringValue : "";

        }
        return "";
    }



    public int getType() { return type; }


    int intValue;
    double doubleValue;
    String stringValue;
}
