package vn.tordarix.vgame.event;

/**
 * A download's progress: 0..99 while it runs, 100 when it is done, -1 when it failed.
 */
public class UpdateDownloadEvent {
    public int progress;
    public int contentId;
    public UpdateDownloadEvent(int progress, int contentId){
        this.progress = progress;
        this.contentId = contentId;
    }
}
