/*
 * Lists nine video command names, from play_video to play_next_video, in one public static array.
 */
package pelvarix;

public class VideoCommands {
    public final static String[] COMMAND_NAMES = new String[] { "play_video",
            "pause_video", "mute_video",
            "change_video_orientation",
            "hide_video", "show_video",
            "get_video_total_time", "seek_video",
            "play_next_video" };
}
