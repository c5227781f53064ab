/*
 * Reports each error as its ordinal, so reordering constants changes the codes.
 */
package types;

public enum ErrorType {
    ERROR;

    public int getType() {
        return ordinal();
    }
}
