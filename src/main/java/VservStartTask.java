/*
 * On a timer thread, prepares DisplayHolder, builds a config table with an appId entry, and asks a
 * new VservManager to showAtStart. Exceptions are printed and swallowed.
 */
import java.util.Hashtable;
import java.util.TimerTask;

/** Timer task that shows the Vserv start screen for the midlet. */
class VservStartTask extends TimerTask {
    final ILoveYouMIDlet midlet;
    /**
     * Static, so each run replaces the table shared by all instances.
     */
    static Hashtable configHashTable;

    VservStartTask(ILoveYouMIDlet midletRef) {
        this.midlet = midletRef;
    }

    public void run() {
        try {
            DisplayHolder.initialize();
            configHashTable = new Hashtable();
            configHashTable.put("appId", "YOUR_APP_ID");
            new VservManager(this.midlet, configHashTable).showAtStart();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
