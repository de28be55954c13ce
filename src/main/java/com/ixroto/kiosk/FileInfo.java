/*
 * Wraps one media item's FileData record and turns it into display text and a playable location.
 * The record can be filled from a SOAP response, from a Parcel or from an existing FileData. The
 * SOAP constructor also reads the app's language setting, which getRavName uses to pick the Hebrew
 * or English speaker name; the other constructors leave it false. writeToParcel and the private
 * Parcel constructor must keep the same field order, because Android rebuilds instances through
 * CREATOR. getMediaUrl chooses among a local file path, the two live URL builders, or a web-server
 * URL that may be resolved through ReadWebPage.
 */
package com.ixroto.kiosk;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class FileInfo implements Parcelable {
    private Context ctx;
    /**
     * Set only by the SOAP constructor, so instances made from a Parcel or a FileData always get
     * English names from getRavName().
     */
    private Boolean useHebrew = false;

    public FileInfo() {
        this.data = new FileData();
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. Booleans travel as ints, and anything other than 1 reads as
     * false.
     */
    private FileInfo(Parcel in) {
        data = new FileData();
        data.FileSizeVideo = in.readInt();
        data.FileLength = in.readInt();
        data.Position = in.readInt();
        data.FileSize = in.readInt();
        data.Order = in.readInt();
        data.TreeID = in.readInt();
        data.FileLengthVideo = in.readInt();
        data.Audio = in.readInt() == 1;
        data.IsLink = in.readInt() == 1;
        data.Video = in.readInt() == 1;
        data.HasContent = in.readInt() == 1;
        data.RavID = in.readString();
        data.Title = in.readString();
        data.Name_English = in.readString();
        data.FileName = in.readString();
        data.Path = in.readString();
        data.PathDesc = in.readString();
        data.Name = in.readString();
        data.IsLocalFile = in.readInt() == 1;
        data.IsLiveFile = in.readInt() == 1;
        data.IsLiveArchiveFile = in.readInt() == 1;
        // older parcels end before the HD and Marker flags
        if (in.dataPosition() < in.dataSize()) {
            // writeToParcel always writes both flags, so this branch is skipped only for parcels
            // that lack them; the two fields then keep whatever a new FileData holds.
            data.HD = in.readInt() == 1;
            data.Marker = in.readInt() == 1;
        }
    }

    public FileInfo(FileData d) {
        data = d;
    }

    /**
     * Walks the properties in order, matches each name case-insensitively and copies its text into
     * the matching field; unknown names are ignored. The loop stops at the first null property, so
     * later ones are never read. Each property is handled inside its own try, so a non-primitive
     * value or a number that Integer.parseInt rejects skips only that property. ct's application
     * context must be MyApp, or the cast throws before any property is read.
     */
    public FileInfo(SoapObject so, Context ct) {
        data = new FileData();
        ctx = ct;
        useHebrew = ((MyApp)ctx.getApplicationContext()).UseHebrew();
        for (int row = 0; row < so.getPropertyCount(); row++) {
            try {
                if (so.getProperty(row) == null)
                    break;
                SoapPrimitive sp = (SoapPrimitive) so.getProperty(row);
                PropertyInfo pi = new PropertyInfo();
                so.getPropertyInfo(row, pi);
                String itemName = pi.getName();
                // Name_English and RavNameEng both fill Name_English, and Name and RavNameHeb both
                // fill Name, so whichever comes later in the response wins. The server's HdVideo
                // property feeds the HD flag.
                if (itemName.compareToIgnoreCase("FileSizeVideo") == 0)
                    data.FileSizeVideo = Integer.parseInt(sp.toString());
                else if (itemName.compareToIgnoreCase("FileLength") == 0)
                    data.FileLength = Integer.parseInt(sp.toString());
                else if (itemName.compareToIgnoreCase("Position") == 0)
                    data.Position = Integer.parseInt(sp.toString());
                else if (itemName.compareToIgnoreCase("FileSize") == 0)
                    data.FileSize = Integer.parseInt(sp.toString());
                else if (itemName.compareToIgnoreCase("Order") == 0)
                    data.Order = Integer.parseInt(sp.toString());
                else if (itemName.compareToIgnoreCase("TreeID") == 0)
                    data.TreeID = Integer.parseInt(sp.toString());
                else if (itemName.compareToIgnoreCase("FileLengthVideo") == 0)
                    data.FileLengthVideo = Integer.parseInt(sp.toString());
                else if (itemName.compareToIgnoreCase("Audio") == 0)
                    data.Audio = getBoolValue(sp);
                else if (itemName.compareToIgnoreCase("IsLink") == 0)
                    data.IsLink = getBoolValue(sp);
                else if (itemName.compareToIgnoreCase("Video") == 0)
                    data.Video = getBoolValue(sp);
                else if (itemName.compareToIgnoreCase("HdVideo") == 0)
                    data.HD = getBoolValue(sp);
                else if (itemName.compareToIgnoreCase("Marker") == 0)
                    data.Marker = getBoolValue(sp);
                else if (itemName.compareToIgnoreCase("HasContent") == 0)
                    data.HasContent = getBoolValue(sp);
                else if (itemName.compareToIgnoreCase("RavID") == 0)
                    data.RavID = sp.toString();
                else if (itemName.compareToIgnoreCase("Title") == 0)
                    data.Title = sp.toString();
                else if  (itemName.compareToIgnoreCase("Name_English") == 0)
                    data.Name_English = sp.toString();
                else if (itemName.compareToIgnoreCase("RavNameEng") == 0)
                    data.Name_English = sp.toString();
                else if (itemName.compareToIgnoreCase("FileName") == 0)
                    data.FileName = sp.toString();
                else if (itemName.compareToIgnoreCase("RavNameHeb") == 0)
                    data.Name = sp.toString();
                else if (itemName.compareToIgnoreCase("Name") == 0)
                    data.Name = sp.toString();
            }
            catch(Exception ex) {
                // TODO: don't throw away info
            }
        }
    }
    /**
     * Only the text "True", in any letter case, counts as true; "1", "yes" or an empty value all
     * give false.
     */
    private boolean getBoolValue(SoapPrimitive sp) {
        return sp.toString().compareToIgnoreCase("True")==0;
    }
    public String getRavName() {
        return getRavName(this.data, this.useHebrew);
    }
    /**
     * The static form lets callers that hold only a FileData apply the same rule. Hebrew mode
     * reads Name and English mode reads Name_English. Only null falls back to the fixed name in
     * the chosen language, so an empty string is returned as is.
     */
    public static String getRavName(FileData data, Boolean useHebrew) {
        String ravName = useHebrew ? data.Name : data.Name_English;
        if(ravName == null) {
            ravName = useHebrew ? "קול הלשון" : "Kol Halashon";
        }
        return ravName;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Writes 23 values in the same order the private constructor reads them. HD and Marker come
     * last, which lets the constructor's data-remaining check treat them as optional.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(data.FileSizeVideo);
        dest.writeInt(data.FileLength);
        dest.writeInt(data.Position);
        dest.writeInt(data.FileSize);
        dest.writeInt(data.Order);
        dest.writeInt(data.TreeID);
        dest.writeInt(data.FileLengthVideo);
        dest.writeInt(data.Audio ? 1 : 0);
        dest.writeInt(data.IsLink ? 1 : 0);
        dest.writeInt(data.Video ? 1 : 0);
        dest.writeInt(data.HasContent ? 1 : 0);
        dest.writeString(data.RavID);
        dest.writeString(data.Title);
        dest.writeString(data.Name_English);
        dest.writeString(data.FileName);
        dest.writeString(data.Path);
        dest.writeString(data.PathDesc);
        dest.writeString(data.Name);
        dest.writeInt(data.IsLocalFile ? 1 : 0);
        dest.writeInt(data.IsLiveFile ? 1 : 0);
        dest.writeInt(data.IsLiveArchiveFile ? 1 : 0);
        dest.writeInt(data.HD ? 1 : 0);
        dest.writeInt(data.Marker ? 1 : 0);
    }
    public static final Parcelable.Creator<FileInfo> CREATOR
    = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
        return new FileInfo(in);
    }
        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    /**
     * Priority is a local file, then a live file (archive or current), then the web server. A
     * local file maps to a path under external storage: the Movies or Music folder, a fixed app
     * folder, a subfolder named by data.Name, then the file name. For server files, when the app
     * uses its local player, the URL is the body of a GetMediaURL request made through
     * ReadWebPage, which blocks on the network. Otherwise a download link by file ID is built, and
     * hd affects only the video form of that link. Any exception is logged and yields null.
     */
    public String getMediaUrl(MyApp myApp, boolean video, boolean hd) {
        try {
            String fileName = data.FileName;
            if (data.IsLocalFile) {
                return Environment.getExternalStorageDirectory() + "/" +
                        (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC) +
                        "/" + "KolHalashon" + "/" + data.Name + "/" + fileName;
            } else if (data.IsLiveFile) {
                if (data.IsLiveArchiveFile)
                    return getLiveArchiveFileUrl(myApp, video);
                else
                    return getLiveFileUrl(myApp, video);
            }
            // not local, not live
            if (video) {
                if (myApp.UseLocalMediaPlayer())
                    return ReadWebPage(myApp.WebServer() + "iPhone/GetMediaURL.aspx?FileID=" + fileName + "&FileType=video");
                else
                    return myApp.WebServer() + "Downloads/DownloadByFileID.aspx?FileID=" + fileName + (hd ? "&FileType=hd" : "&FileType=video");
            } else {
                if (myApp.UseLocalMediaPlayer())
                    return ReadWebPage(myApp.WebServer() + "iPhone/GetMediaURL.aspx?FileID=" + fileName + "&FileType=audio");
                else
                    return myApp.WebServer() + "Downloads/DownloadByFileID.aspx?FileID=" + fileName;
            }
        }
        catch(Exception ex) {
            Log.d("Media", "Error: " + ex);
            return null;
        }
    }
    /**
     * Fetches the URL with HttpURLConnection and returns the whole response body as a string,
     * reading one char at a time through a reader that uses the platform default charset. Errors
     * are printed and swallowed, so the caller gets whatever was read before the failure, possibly
     * an empty string. The connection is disconnected in finally in every case.
     */
    public String ReadWebPage(String url) {
        // Above API 9, StrictMode can reject network access on the main thread, so the current
        // thread's policy is set to permitAll before the blocking read. That policy stays in
        // effect on the thread after this method returns.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        StringBuilder builder = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL page = new URL(url);
            conn = (HttpURLConnection) page.openConnection();

            InputStream in = conn.getInputStream();

            InputStreamReader inputStream = new InputStreamReader(in);

            int data = inputStream.read();
            while (data != -1) {
                builder.append((char)data);
                data = inputStream.read();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return builder.toString();
    }

    /**
     * For video, every ".mp3" in the name becomes ".mp4", and the URL-encoded name is appended to
     * the live video root. With HTTP live streaming on, "/Playlist.m3u8" is added, so "a.mp3"
     * gives root + "a.mp4/Playlist.m3u8". Audio follows the same steps under the audio root when
     * new live audio is enabled; otherwise the raw, unencoded name is appended to the MP3 root. A
     * null FileName throws NullPointerException, which this method does not catch.
     */
    public String getLiveFileUrl(MyApp myApp, boolean video) {
        String fileName = data.FileName;
        String liveFileUrl = null;
        try {
            if (video) {
                fileName = fileName.replace(".mp3", ".mp4");
                liveFileUrl = myApp.liveVideoRoot() + URLEncoder.encode(fileName, "utf-8");
                if (myApp.UseHttpLiveStreaming())
                    liveFileUrl += "/Playlist.m3u8";
            }
            else {
                if (myApp.UseNewLiveAudio()) {
                    fileName = fileName.replace(".mp3", ".mp4");
                    liveFileUrl = myApp.liveAudioRoot() + URLEncoder.encode(fileName, "utf-8");
                    if (myApp.UseHttpLiveStreaming())
                        liveFileUrl += "/Playlist.m3u8";
                }
                else
                    liveFileUrl = myApp.Mp3LiveRoot() +  fileName;
            }
        }
        catch(UnsupportedEncodingException ex) {
            Log.d("Live Media", "Error: " + ex);
            return null;
        }
        return liveFileUrl;
    }

    /**
     * Works like getLiveFileUrl but inserts RavID as a path segment between the root and the file
     * name. Video picks one of two archive video roots by an app setting, and only the first can
     * get the playlist suffix. Audio keeps the name unencoded and unrenamed, under either the
     * archive audio root or the MP3 root.
     */
    public String getLiveArchiveFileUrl(MyApp myApp, boolean video) {
        String fileName = data.FileName;
        String liveFileUrl = null;
        try {
            if (video) {
                fileName = fileName.replace(".mp3", ".mp4");
                if (myApp.UseWowzaForVideo()) {
                    liveFileUrl = myApp.wowzaLiveArchiveVideoRoot() + data.RavID + "/" + URLEncoder.encode(fileName, "utf-8");
                    if (myApp.UseHttpLiveStreaming())
                        liveFileUrl += "/Playlist.m3u8";
                }
                else {
                    liveFileUrl = myApp.liveArchiveVideoRoot() + data.RavID + "/" + URLEncoder.encode(fileName, "utf-8");
                }
            }
            else {
                String audioUrl = myApp.UseNewLiveAudio() ? myApp.liveArchiveAudioRoot() : myApp.Mp3LiveRoot();
                liveFileUrl = audioUrl + data.RavID + "/" + fileName;
            }
        }
        catch(UnsupportedEncodingException ex) {
            Log.d("Live Media", "Error: " + ex);
            return null;
        }
        return liveFileUrl;
    }
    /**
     * Splits a count of seconds into zero-padded hours, minutes and seconds. For 3725: 3725 / 3600
     * gives 1 hour, the remaining 125 seconds give 2 minutes and 5 seconds, so the result is
     * "01:02:05". Hours above 99 print with more digits, and negative input yields negative parts.
     */
    public String getTimeString(int length) {
        int hours = length / 3600;
        int minutes = (length - (hours * 3600)) / 60;
        int seconds = length - (hours * 3600 + minutes * 60);
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    // member variables
    public FileData data;

}
