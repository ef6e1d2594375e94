/*
 * Wraps a SharedPreferences editor in a chained style. get(key) returns a Value for that key, and
 * setValue stores into the shared editor and returns it, so calls such as
 * get("a").setValue(1).get("b").setValue(true).commit() chain.
 */
package unique.packagename.settings;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Collects settings changes; nothing is stored before {@link #commit()}.
 */
public class SettingsEditor {

    private final SharedPreferences.Editor mEditor;

    public SettingsEditor(SharedPreferences.Editor editor) {
        mEditor = editor;
    }

    public Value get(String key) {
        return new Value(key);
    }

    /**
     * Writes synchronously and returns whether the write succeeded.
     */
    public boolean commit() {
        return mEditor.commit();
    }

    public class Value {
        private final String mKey;

        Value(String key) {
            mKey = key;
        }

        /**
         * Stores a Boolean, Integer, String or Set of strings under this key.
         */
        @SuppressWarnings("unchecked")
        public SettingsEditor setValue(Object value) {
            if (value instanceof Boolean) {
                mEditor.putBoolean(mKey, (Boolean) value);
            } else if (value instanceof Integer) {
                mEditor.putInt(mKey, (Integer) value);
            } else if (value instanceof Set) {
                // The set's elements are not checked here; they must be strings.
                mEditor.putStringSet(mKey, (Set<String>) value);
            } else {
                // Anything else is cast to String, so a Long or Float throws ClassCastException;
                // null lands here too, and in SharedPreferences a null string removes the key.
                mEditor.putString(mKey, (String) value);
            }
            return SettingsEditor.this;
        }
    }
}
