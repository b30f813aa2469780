// Stand-in for the platform's monitoring service: there is no cluster monitor here, so the cluster's
// instance nodes are this node alone.
package kd.bos.eye.service;

import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;

public class EyeServerService {

    public static List<String> getAllInstanceNodes() {
        return Collections.singletonList(Instance.getInstanceId());
    }
}
