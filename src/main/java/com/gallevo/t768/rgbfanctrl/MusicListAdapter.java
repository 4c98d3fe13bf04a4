/*
 * Lists the entries of one folder, either the public Music directory or a given path, as rows with
 * a name, a second line and an icon. getFileData turns each entry into a map with songTitle,
 * songpath and songArtist. songArtist holds the artist tag for .mp3 and .m4a files, "unknow" for a
 * few known suffixes or a failed read, and "file" for everything else. getView reads those maps:
 * for a "file" entry it decodes the first .jpg inside it, down-sampled, as the row icon, while
 * other entries get the launcher icon.
 */
package com.gallevo.t768.rgbfanctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicListAdapter extends BaseAdapter {
    private static String TAG = MusicListAdapter.class
            .getSimpleName();
    private LayoutInflater li;
    private Context context;
    MusicList songManager;
    ArrayList<HashMap<String, String>> playList = new ArrayList<HashMap<String, String>>();


    MusicListAdapter(Context c, String path) {
        context = c;
        li = LayoutInflater.from(context);

        // path is compared by reference with the literal "null": on a match the public Music
        // directory is listed, otherwise path itself, and playList is filled once here.
        if (path == "null") {
            getdata();
        } else {
            get_file(path);
        }
    }

    @Override
    public int getCount() {
        return playList.size();
    }

    @Override
    public Object getItem(int position) {
        return playList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Holder holder;

        // Only a newly inflated row gets a holder and the icon layout; a recycled row reuses both
        // through its tag.
        if (v == null) {
            v = li.inflate(R.layout.music_list_adapter, parent, false);
            holder = new Holder();
            holder.text_title = (TextView) v.findViewById(R.id.music_list_adap_text_title);
            holder.text_Path = (TextView) v.findViewById(R.id.music_list_adap_text_path);
            holder.imt_title = (ImageView) v.findViewById(R.id.music_list_adap_img);
            holder.imt_title.setMaxWidth(holder.imt_title.getWidth());

            // The icon width is an eleventh of the readUserDeviceWidth value (1080 gives 98 px),
            // and its height spans from the title's top to the second line's bottom.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    lib.readUserDeviceWidth(context)/11,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.ALIGN_TOP, holder.text_title.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.text_Path.getId());
            params.addRule(RelativeLayout.ALIGN_START);
            holder.imt_title.setLayoutParams(params);



            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        holder.text_title.setText(playList.get(position).get("songTitle"));
        // The second line shows songArtist, so it reads "file", "unknow" or an artist name, and
        // stays empty when the tag is missing.
        holder.text_Path.setText(playList.get(position).get("songArtist"));

        // A null artist, which comes from an audio file without an artist tag, gets the launcher
        // icon.
        if(playList.get(position).get("songArtist")!=null){
            if (playList.get(position).get("songArtist").equals("file")) {
                File imgfile = new File(playList.get(position).get("songpath"));
                Log.d(TAG,"" + imgfile.getPath());
                // listFiles is null unless songpath is a readable directory, so a "file" entry
                // that is a plain file skips the picture search.
                File[] listFile = imgfile.listFiles();
                if (listFile != null) {
                for (int i = 0; i < listFile.length; i++) {
                    // Each entry before the first .jpg sets the launcher icon, so a folder with no
                    // .jpg ends up with that icon.
                    if (listFile[i].getName().endsWith(".jpg")) {
                        File imgfile1 = new File(listFile[i].getPath());

                        Bitmap b = null;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // 可能出現 java.lang.OutOfMemoryError
                        options.inJustDecodeBounds = true;

                        try {
                            // 由檔案路徑取得圖片
                            FileInputStream fis = new FileInputStream(imgfile1);
                            // With inJustDecodeBounds set, only the image size is read into
                            // options, and no pixels are allocated.
                            BitmapFactory.decodeStream(fis, null, options);
                            fis.close();

                            // 最大的解析度
                            final int IMAGE_MAX_SIZE = 512;
                            // 解析大小
                            int scale = 1;
                            if (options.outHeight > IMAGE_MAX_SIZE
                                    || options.outWidth > IMAGE_MAX_SIZE) {
                                // scale is 2 raised to the rounded log2 of the longer side over
                                // 512. A 2048x1536 image gives 4 and a 512x384 result, and one
                                // 1000 wide gives 2; images within 512 keep scale 1.
                                scale = (int) Math.pow(
                                        2,
                                        (int) Math.round(Math.log(IMAGE_MAX_SIZE
                                                / (double) Math.max(options.outHeight,
                                                options.outWidth))
                                                / Math.log(0.5)));
                            }

                            // 設定圖片分辨率
                            BitmapFactory.Options o2 = new BitmapFactory.Options();
                            o2.inSampleSize = scale;
                            // The first stream was used up by the bounds pass, so the file is
                            // opened again for the real decode.
                            FileInputStream fileInputStream = new FileInputStream(imgfile1);
                            b = BitmapFactory.decodeStream(fileInputStream, null, o2);
                            fileInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        Drawable drawable = new BitmapDrawable(context.getResources(), b);
                        holder.imt_title.setBackground(drawable);
                        // the folder's picture stays: the files after it don't replace it
                        break;
                    } else {
                        holder.imt_title.setBackground(context.getResources().getDrawable(R.drawable.ic_launcher));
                    }
                }
                }
            } else {
                holder.imt_title.setBackground(context.getResources().getDrawable(R.drawable.ic_launcher));
            }
        } else {
            holder.imt_title.setBackground(context.getResources().getDrawable(R.drawable.ic_launcher));
        }
        return v;
    }

    class Holder {
        TextView text_title, text_Path;
        ImageView imt_title;
    }

    /**
     * Returns the row's map itself, the same object that getItem gives.
     */
    public HashMap getMusicData(int position) {
        return playList.get(position);
    }

    public void getdata() {
        File home = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        getFileData(home.getPath());


    }

    public void get_file(String file_path) {
        getFileData(file_path);
    }

    /**
     * Appends to playList, so another call adds rows rather than replacing them; a path that is
     * not a readable directory adds nothing. Rows follow the listFiles order, which is unsorted.
     */
    public void getFileData(String file_path) {
        File folder = new File(file_path);
        File[] listFile = folder.listFiles();

        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                HashMap<String, String> song = new HashMap<String, String>();
                song.put("songTitle", listFile[i].getName());
                song.put("songpath", listFile[i].getPath());

                // Only the case-sensitive suffix decides the type, so "SONG.MP3" falls through to
                // the "file" branch.
                if (listFile[i].getName().endsWith(".mp3") || listFile[i].getName().endsWith(".m4a")) {
                    Uri aufilepath = Uri.fromFile(listFile[i]);

                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        // extractMetadata returns null when the file has no artist tag, and that
                        // null is stored as is.
                        mediaMetadataRetriever.setDataSource(context, aufilepath);
                        song.put(
                                "songArtist",
                                mediaMetadataRetriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    } catch (RuntimeException e) {
                        // a corrupted or unreadable file: listed as one the player does not support
                        song.put("songArtist", "unknow");
                    } finally {
                        try {
                            // Being in finally, release runs whether or not setDataSource failed.
                            mediaMetadataRetriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (listFile[i].getName().endsWith(".txt") || listFile[i].getName().endsWith(".jpg") || listFile[i].getName().endsWith(".mp4") || listFile[i].getName().endsWith(".db")) {
                    song.put(
                            "songArtist",
                            "unknow");

                } else {

                    // Folders end up here, as does any file with an unlisted suffix; getView
                    // searches every "file" entry for a .jpg.
                    song.put("songArtist", "file");
                }


                playList.add(song);
            }
        }
    }

    public void get_mp3_list() {
    }
}
