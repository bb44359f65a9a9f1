// Stand-in for the screen and speakers: renderers, particles, sounds and player animations append here what the player would see.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Recorder {
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private Recorder() {}

    public static void record(String line) { log.add(line); }

    public static List<String> drain() {
        synchronized (log) {
            List<String> out = new ArrayList<>(log);
            log.clear();
            return out;
        }
    }
}
