/*
 * Declares what a host application supplies: its MIDlet, descriptive metadata, and a shutdown
 * call.
 */
import javax.microedition.midlet.MIDlet;

public interface AppHost {

    public MIDlet getMidlet();

    public String getVersion();

    public void shutdown();

    public String getTitle();

    public String getVendor();

    public String getHomepage();

    public String getDescription();
}
