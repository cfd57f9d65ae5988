/*
 * Holds one Reader, set once in the constructor and read directly within the package.
 */
package torrator.ccid;

public class ReaderHolder {
    final Reader reader;

    protected ReaderHolder(Reader reader) {
        this.reader = reader;
    }

}
