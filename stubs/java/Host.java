/*
 * Stand-in for the host JVM's start: makes NToolkit AWT's default toolkit before anything touches
 * AWT, then runs main of the class named by the first argument with the rest.
 */
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.util.Arrays;

import com.novell.awt.nawt.NToolkit;

public class Host
{
    public static void main(String[] args) throws Exception
    {
        Field toolkit = Toolkit.class.getDeclaredField("toolkit");
        toolkit.setAccessible(true);
        toolkit.set(null, new NToolkit());
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
