import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader
{

    // Copies bytes [offset, offset + length) of the section file into buf; out-of-range requests
    // throw ArrayIndexOutOfBoundsException.
    public static final void read(int offset, int length, byte section, byte buf[])
    {
        // The copy always starts at buf[0].
        System.arraycopy(file(section), offset, buf, 0, length);
    }

    public static final byte readByte(int pos, byte section)
    {
        // A pos outside the file throws ArrayIndexOutOfBoundsException.
        return file(section)[pos];
    }

    // Section files are /snd, /gfx, /txt + language suffix, /ani and /need, each read whole once.
    // The text file is reread when ResourceCache.languageSuffix has changed.
    private static final byte[] file(byte section)
    {
        // section indexes names, so only 0 to 4 are valid.
        String name = "/" + names[section];
        if(section == 2)
        {
            name = name + ResourceCache.languageSuffix;
            if(!name.equals(textName))
            {
                // Drops the text of the old language so that the new file is read below.
                files[2] = null;
                textName = name;
            }
        }
        if(files[section] == null)
        {
            try
            {
                InputStream in = ResourceReader.class.getResourceAsStream(name);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte buffer[] = new byte[4096];
                int n;
                // Reads until end of stream, because one read may return fewer bytes than are
                // left.
                while((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                in.close();
                files[section] = out.toByteArray();
            }
            catch(IOException exception)
            {
                // Rethrown unchecked, so callers declare no IOException; only the message text is
                // kept.
                throw new RuntimeException(exception.toString());
            }
        }
        return files[section];
    }

    private static final String names[] = {
        "snd", "gfx", "txt", "ani", "need"
    };
    /**
     * Indexed like names; each file stays cached for the life of the class.
     */
    private static final byte files[][] = new byte[5][];
    private static String textName;
}
