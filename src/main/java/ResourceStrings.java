/*
 * Loads a string table resource: a short gives the array size, then modified UTF-8 strings are
 * read until the end of the stream. Entries past the last string stay null. More strings than the
 * declared size, or any other error, returns null.
 */
import java.io.DataInputStream;
import java.io.EOFException;

public final class ResourceStrings {
    public final String[] loadStringArray(String s) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            String[] array = new String[dataInputStream.readShort()];
            int index = 0;
            try {
                // 读取到流结束为止
                while (true) {
                    array[index++] = dataInputStream.readUTF();
                }
            }
            catch (EOFException eof) {
                dataInputStream.close();
            }
            return array;
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                dataInputStream.close();
            }
            catch (Exception closeEx) {
            }
            return null;
        }
    }
}
