/*
 * A serializable holder for a single string value, with a plain getter and setter.
 */
package galsavio.funny_photo_editor.exitpage_new.data;

import java.io.Serializable;

public class AdsNumbers implements Serializable {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
