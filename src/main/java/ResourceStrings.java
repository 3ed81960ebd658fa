import java.io.DataInputStream;
import java.io.EOFException;

public final class ResourceStrings {
    public final String[] loadStringArray(String s) {
        Object unused = null;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            int count;
            String[] array = new String[count = dataInputStream.readShort()];
            int index = 0;
            try {
                // 读取到流结束为止
                while (true) {
                    String line;
                    array[index++] = line = dataInputStream.readUTF();
                }
            }
            catch (EOFException eof) {
                dataInputStream.close();
            }
            return array;
        }
        catch (Exception e) {
            Exception error = e;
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
