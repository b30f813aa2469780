// Stand-in for the management center's web-client file entry: the values MCApiUtil sets.
package kd.bos.mc.webclient;

public class File {

    private String destPath;
    private String fileServerPath;
    private String name;
    private boolean needUpdate;
    private String serverType;

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public void setFileServerPath(String fileServerPath) {
        this.fileServerPath = fileServerPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }
}
