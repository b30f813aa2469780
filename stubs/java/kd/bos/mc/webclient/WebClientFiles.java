// Stand-in for the management center's web-client file list: the values MCApiUtil sets.
package kd.bos.mc.webclient;

import java.util.List;

public class WebClientFiles {

    private String dcid;
    private String isv;
    private String keys;
    private String tenantId;
    private List<File> files;

    public void setDcid(String dcid) {
        this.dcid = dcid;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }
}
