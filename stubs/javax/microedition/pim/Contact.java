package javax.microedition.pim;

/** Stand-in (see PIM): a contact, its formatted name and its e-mail addresses. */
public class Contact {
    public static final int EMAIL = 103;
    public static final int FORMATTED_NAME = 105;
    String[] values;

    Contact(String[] values) {
        this.values = values;
    }

    public int countValues(int field) {
        // Other fields count zero here, so getString throws IndexOutOfBoundsException, unlike
        // JSR-75, which reports an unsupported field.
        return field == FORMATTED_NAME ? 1 : field == EMAIL ? values.length - 1 : 0;
    }

    public String getString(int field, int index) {
        if (index < 0 || index >= countValues(field)) {
            throw new IndexOutOfBoundsException();
        }
        return values[field == EMAIL ? 1 + index : 0].trim();
    }
}
