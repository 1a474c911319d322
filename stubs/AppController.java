/*
 * Stand-in for the game-activation service, a shared billing service that can't be had here.
 * It never reports the game as activated, and nothing changes that.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AppController implements CommandListener {

    private AppHost host;

    public AppController(AppHost host) {
        this.host = host;
    }

    public boolean isActivated() {
        return false;
    }

    /**
     * Shows the game's details with a back command that hands the display back to the host.
     */
    public void activate() {
        Form form = new Form(host.getTitle());
        form.append(host.getVendor() + "\n");
        form.append(host.getVersion() + "\n");
        form.append(host.getDescription());
        form.addCommand(new Command("Back", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(host.getMidlet()).setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        host.shutdown();
    }
}
