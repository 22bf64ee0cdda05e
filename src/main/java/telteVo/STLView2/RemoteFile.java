/*
 * A plain holder for one remote file: its name, its size in bytes and an ID, all set through
 * setters after the no-argument constructor.
 */
package telteVo.STLView2;

public class RemoteFile{
    private String fileName;

    public RemoteFile() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        fileName = value;
    }

    private int fileSize;

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int value) {
        fileSize = value;
    }

    private int id;

    public int getID() {
        return id;
    }

    public void setID(int value) {
        id = value;
    }
}
