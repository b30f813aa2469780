// Stand-in for the platform's governance event reporter: reporting is disabled.
package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.types.LimitEvent;

public class EventDataReporter {

    public static void report(LimitEvent event, String message) {
    }
}
