/*
 * Shows one sticker category as a three-column grid that mixes image files already saved in a
 * sticker folder with remote images that are not saved yet, and lets the user save them one at a
 * time or all together. LoadStickersTask builds the shared stickers list in the background and
 * only then creates the adapter, which reads that same list for every row. The list holds an
 * optional download-all tile first, then saved files, then unsaved URLs. A tap on a saved file
 * passes its path to the host through StickerListener, a tap on a URL runs DownloadStickerTask,
 * and a tap on the tile calls the host, while downloadAllStickers runs DownloadAllStickersTask
 * over the whole list. The host must be an Activity implementing StickerListener, and an image
 * counts as saved only when a file with its URL's last path segment exists in the folder.
 */
package galsavio.funny_photo_editor.StickerFragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galsavio.funny_photo_editor.Constants;
import galsavio.funny_photo_editor.FunnyImageEditingActivity;
import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.comparator.LastModifiedFileComparator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import network.NetworkUtils;

/**
 * The inner task and adapter classes are non-static, so they read and change this instance's
 * recyclerView, activity, adapter and stickers directly.
 */
public class EyeExpressionStickersFragment extends Fragment {
    /**
     * Set in onCreateView. Its context is also used to locate the sticker folder, so the loading
     * and download code needs it assigned first.
     */
    private RecyclerView recyclerView;
    /**
     * Captured in onAttach and used for toasts, dialogs, media scanning and the StickerListener
     * callbacks.
     */
    private Activity activity;
    /**
     * Created in LoadStickersTask.onPostExecute and replaced on each load. Both download tasks
     * notify it after they change stickers.
     */
    private StickerAdapter adapter;
    /**
     * Backing data for the adapter: grid positions are indexes into this list. LoadStickersTask
     * rebuilds it, and both download tasks edit it in place.
     */
    private final ArrayList<StickerItem> stickers = new ArrayList<>();
    private FunnyImageEditingActivity.STICKERS_CATEGORY category;
    /**
     * The remote images for the current category. loadStickerUrls refills it, and findMissingUrls
     * compares it against the folder.
     */
    private final ArrayList<String> stickerUrls = new ArrayList<>();

    /**
     * Stores the category under the key that onCreateView reads back. A fragment without that
     * argument ends up with a null category and an empty grid, because the load's exceptions are
     * caught.
     */
    public static EyeExpressionStickersFragment newInstance(FunnyImageEditingActivity.STICKERS_CATEGORY category) {
        EyeExpressionStickersFragment fragment = new EyeExpressionStickersFragment();
        Bundle args = new Bundle();
        args.putSerializable("eye_expression_stickers", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills stickers off the main thread, then attaches a fresh adapter on the main thread. The
     * entry order is fixed here: optional download-all tile, then saved files in the comparator's
     * order, then unsaved URLs in the order they are listed for the category.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Clearing first lets a repeated load rebuild the list without duplicate entries.
                stickers.clear();
                ArrayList<StickerItem> localStickers = loadLocalStickers();
                stickers.addAll(localStickers);

                // Must run before findMissingUrls, which reads the list this fills.
                loadStickerUrls();
                ArrayList<StickerItem> missingStickers = findMissingUrls();
                // The download-all tile is added only when at least two images are unsaved; with
                // exactly one missing, no tile appears. Example: 5 saved files and 15 unsaved URLs
                // give 21 entries, with the tile at 0, files at 1 to 5 and URLs at 6 to 20.
                if (missingStickers.size() >= 2) {
                    stickers.add(0, new StickerItem(null, null, DATA_TYPE.DOWNLOAD));
                }
                stickers.addAll(missingStickers);
            } catch (Exception e) {
                // A failure keeps whatever was added before it, and onPostExecute still shows that
                // partial list.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            try {
                // Three items per row. The view holder sizes each cell to a third of the screen
                // width to match.
                recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false));
                // A new adapter is built over the finished list instead of notifying an earlier
                // one, so positions start fresh.
                adapter = new StickerAdapter(activity);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each listed category yields 20 URLs whose last segment is the category word followed by 1 to
     * 20 and .png. findMissingUrls and the saved-file filter in loadLocalStickers both rely on
     * that naming.
     */
    private void loadStickerUrls() {
        stickerUrls.clear();
        // A category with no case here leaves the list empty, so only its saved files appear.
        switch (category) {
            case CAP:
                stickerUrls.add("https://assets.example/images/cap1.png");
                stickerUrls.add("https://assets.example/images/cap2.png");
                stickerUrls.add("https://assets.example/images/cap3.png");
                stickerUrls.add("https://assets.example/images/cap4.png");
                stickerUrls.add("https://assets.example/images/cap5.png");
                stickerUrls.add("https://assets.example/images/cap6.png");
                stickerUrls.add("https://assets.example/images/cap7.png");
                stickerUrls.add("https://assets.example/images/cap8.png");
                stickerUrls.add("https://assets.example/images/cap9.png");
                stickerUrls.add("https://assets.example/images/cap10.png");
                stickerUrls.add("https://assets.example/images/cap11.png");
                stickerUrls.add("https://assets.example/images/cap12.png");
                stickerUrls.add("https://assets.example/images/cap13.png");
                stickerUrls.add("https://assets.example/images/cap14.png");
                stickerUrls.add("https://assets.example/images/cap15.png");
                stickerUrls.add("https://assets.example/images/cap16.png");
                stickerUrls.add("https://assets.example/images/cap17.png");
                stickerUrls.add("https://assets.example/images/cap18.png");
                stickerUrls.add("https://assets.example/images/cap19.png");
                stickerUrls.add("https://assets.example/images/cap20.png");
                break;

            case CROWN:
                stickerUrls.add("https://assets.example/images/crown1.png");
                stickerUrls.add("https://assets.example/images/crown2.png");
                stickerUrls.add("https://assets.example/images/crown3.png");
                stickerUrls.add("https://assets.example/images/crown4.png");
                stickerUrls.add("https://assets.example/images/crown5.png");
                stickerUrls.add("https://assets.example/images/crown6.png");
                stickerUrls.add("https://assets.example/images/crown7.png");
                stickerUrls.add("https://assets.example/images/crown8.png");
                stickerUrls.add("https://assets.example/images/crown9.png");
                stickerUrls.add("https://assets.example/images/crown10.png");
                stickerUrls.add("https://assets.example/images/crown11.png");
                stickerUrls.add("https://assets.example/images/crown12.png");
                stickerUrls.add("https://assets.example/images/crown13.png");
                stickerUrls.add("https://assets.example/images/crown14.png");
                stickerUrls.add("https://assets.example/images/crown15.png");
                stickerUrls.add("https://assets.example/images/crown16.png");
                stickerUrls.add("https://assets.example/images/crown17.png");
                stickerUrls.add("https://assets.example/images/crown18.png");
                stickerUrls.add("https://assets.example/images/crown19.png");
                stickerUrls.add("https://assets.example/images/crown20.png");
                break;

            case GLOWING:
                stickerUrls.add("https://assets.example/images/glowing1.png");
                stickerUrls.add("https://assets.example/images/glowing2.png");
                stickerUrls.add("https://assets.example/images/glowing3.png");
                stickerUrls.add("https://assets.example/images/glowing4.png");
                stickerUrls.add("https://assets.example/images/glowing5.png");
                stickerUrls.add("https://assets.example/images/glowing6.png");
                stickerUrls.add("https://assets.example/images/glowing7.png");
                stickerUrls.add("https://assets.example/images/glowing8.png");
                stickerUrls.add("https://assets.example/images/glowing9.png");
                stickerUrls.add("https://assets.example/images/glowing10.png");
                stickerUrls.add("https://assets.example/images/glowing11.png");
                stickerUrls.add("https://assets.example/images/glowing12.png");
                stickerUrls.add("https://assets.example/images/glowing13.png");
                stickerUrls.add("https://assets.example/images/glowing14.png");
                stickerUrls.add("https://assets.example/images/glowing15.png");
                stickerUrls.add("https://assets.example/images/glowing16.png");
                stickerUrls.add("https://assets.example/images/glowing17.png");
                stickerUrls.add("https://assets.example/images/glowing18.png");
                stickerUrls.add("https://assets.example/images/glowing19.png");
                stickerUrls.add("https://assets.example/images/glowing20.png");
                break;

            case GOGGLE:
                stickerUrls.add("https://assets.example/images/goggle1.png");
                stickerUrls.add("https://assets.example/images/goggle2.png");
                stickerUrls.add("https://assets.example/images/goggle3.png");
                stickerUrls.add("https://assets.example/images/goggle4.png");
                stickerUrls.add("https://assets.example/images/goggle5.png");
                stickerUrls.add("https://assets.example/images/goggle6.png");
                stickerUrls.add("https://assets.example/images/goggle7.png");
                stickerUrls.add("https://assets.example/images/goggle8.png");
                stickerUrls.add("https://assets.example/images/goggle9.png");
                stickerUrls.add("https://assets.example/images/goggle10.png");
                stickerUrls.add("https://assets.example/images/goggle11.png");
                stickerUrls.add("https://assets.example/images/goggle12.png");
                stickerUrls.add("https://assets.example/images/goggle13.png");
                stickerUrls.add("https://assets.example/images/goggle14.png");
                stickerUrls.add("https://assets.example/images/goggle15.png");
                stickerUrls.add("https://assets.example/images/goggle16.png");
                stickerUrls.add("https://assets.example/images/goggle17.png");
                stickerUrls.add("https://assets.example/images/goggle18.png");
                stickerUrls.add("https://assets.example/images/goggle19.png");
                stickerUrls.add("https://assets.example/images/goggle20.png");
                break;

            case MUSTACHE:
                stickerUrls.add("https://assets.example/images/mustache1.png");
                stickerUrls.add("https://assets.example/images/mustache2.png");
                stickerUrls.add("https://assets.example/images/mustache3.png");
                stickerUrls.add("https://assets.example/images/mustache4.png");
                stickerUrls.add("https://assets.example/images/mustache5.png");
                stickerUrls.add("https://assets.example/images/mustache6.png");
                stickerUrls.add("https://assets.example/images/mustache7.png");
                stickerUrls.add("https://assets.example/images/mustache8.png");
                stickerUrls.add("https://assets.example/images/mustache9.png");
                stickerUrls.add("https://assets.example/images/mustache10.png");
                stickerUrls.add("https://assets.example/images/mustache11.png");
                stickerUrls.add("https://assets.example/images/mustache12.png");
                stickerUrls.add("https://assets.example/images/mustache13.png");
                stickerUrls.add("https://assets.example/images/mustache14.png");
                stickerUrls.add("https://assets.example/images/mustache15.png");
                stickerUrls.add("https://assets.example/images/mustache16.png");
                stickerUrls.add("https://assets.example/images/mustache17.png");
                stickerUrls.add("https://assets.example/images/mustache18.png");
                stickerUrls.add("https://assets.example/images/mustache19.png");
                stickerUrls.add("https://assets.example/images/mustache20.png");
                break;

            case LOVETATTOOS:
                stickerUrls.add("https://assets.example/images/lovetattoos1.png");
                stickerUrls.add("https://assets.example/images/lovetattoos2.png");
                stickerUrls.add("https://assets.example/images/lovetattoos3.png");
                stickerUrls.add("https://assets.example/images/lovetattoos4.png");
                stickerUrls.add("https://assets.example/images/lovetattoos5.png");
                stickerUrls.add("https://assets.example/images/lovetattoos6.png");
                stickerUrls.add("https://assets.example/images/lovetattoos7.png");
                stickerUrls.add("https://assets.example/images/lovetattoos8.png");
                stickerUrls.add("https://assets.example/images/lovetattoos9.png");
                stickerUrls.add("https://assets.example/images/lovetattoos10.png");
                stickerUrls.add("https://assets.example/images/lovetattoos11.png");
                stickerUrls.add("https://assets.example/images/lovetattoos12.png");
                stickerUrls.add("https://assets.example/images/lovetattoos13.png");
                stickerUrls.add("https://assets.example/images/lovetattoos14.png");
                stickerUrls.add("https://assets.example/images/lovetattoos15.png");
                stickerUrls.add("https://assets.example/images/lovetattoos16.png");
                stickerUrls.add("https://assets.example/images/lovetattoos17.png");
                stickerUrls.add("https://assets.example/images/lovetattoos18.png");
                stickerUrls.add("https://assets.example/images/lovetattoos19.png");
                stickerUrls.add("https://assets.example/images/lovetattoos20.png");
                break;

            case FLOWERSCROWN:
                stickerUrls.add("https://assets.example/images/flowerscrown1.png");
                stickerUrls.add("https://assets.example/images/flowerscrown2.png");
                stickerUrls.add("https://assets.example/images/flowerscrown3.png");
                stickerUrls.add("https://assets.example/images/flowerscrown4.png");
                stickerUrls.add("https://assets.example/images/flowerscrown5.png");
                stickerUrls.add("https://assets.example/images/flowerscrown6.png");
                stickerUrls.add("https://assets.example/images/flowerscrown7.png");
                stickerUrls.add("https://assets.example/images/flowerscrown8.png");
                stickerUrls.add("https://assets.example/images/flowerscrown9.png");
                stickerUrls.add("https://assets.example/images/flowerscrown10.png");
                stickerUrls.add("https://assets.example/images/flowerscrown11.png");
                stickerUrls.add("https://assets.example/images/flowerscrown12.png");
                stickerUrls.add("https://assets.example/images/flowerscrown13.png");
                stickerUrls.add("https://assets.example/images/flowerscrown14.png");
                stickerUrls.add("https://assets.example/images/flowerscrown15.png");
                stickerUrls.add("https://assets.example/images/flowerscrown16.png");
                stickerUrls.add("https://assets.example/images/flowerscrown17.png");
                stickerUrls.add("https://assets.example/images/flowerscrown18.png");
                stickerUrls.add("https://assets.example/images/flowerscrown19.png");
                stickerUrls.add("https://assets.example/images/flowerscrown20.png");
                break;

            case EYEEXPRESSION:
                stickerUrls.add("https://assets.example/images/eyeexpression1.png");
                stickerUrls.add("https://assets.example/images/eyeexpression2.png");
                stickerUrls.add("https://assets.example/images/eyeexpression3.png");
                stickerUrls.add("https://assets.example/images/eyeexpression4.png");
                stickerUrls.add("https://assets.example/images/eyeexpression5.png");
                stickerUrls.add("https://assets.example/images/eyeexpression6.png");
                stickerUrls.add("https://assets.example/images/eyeexpression7.png");
                stickerUrls.add("https://assets.example/images/eyeexpression8.png");
                stickerUrls.add("https://assets.example/images/eyeexpression9.png");
                stickerUrls.add("https://assets.example/images/eyeexpression10.png");
                stickerUrls.add("https://assets.example/images/eyeexpression11.png");
                stickerUrls.add("https://assets.example/images/eyeexpression12.png");
                stickerUrls.add("https://assets.example/images/eyeexpression13.png");
                stickerUrls.add("https://assets.example/images/eyeexpression14.png");
                stickerUrls.add("https://assets.example/images/eyeexpression15.png");
                stickerUrls.add("https://assets.example/images/eyeexpression16.png");
                stickerUrls.add("https://assets.example/images/eyeexpression17.png");
                stickerUrls.add("https://assets.example/images/eyeexpression18.png");
                stickerUrls.add("https://assets.example/images/eyeexpression19.png");
                stickerUrls.add("https://assets.example/images/eyeexpression20.png");
                break;
        }
    }

    /**
     * Starts a single download for a tapped URL tile. The position is passed through so the task
     * can replace that entry when it finishes.
     */
    private void downloadSticker(String url, int position) {
        try {
            // The same folder path is rebuilt wherever stickers are read or written, and the
            // saved-or-not checks agree with the saves only while every copy matches. The folder
            // is created here because FileOutputStream does not create missing parent folders.
            File appFolder = new File(Constants.getFunnyDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }

            // Without a network, only a toast appears and the tile stays as it was.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                new DownloadStickerTask(url, position).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one image, saves it as a PNG in the sticker folder and, back on the main thread,
     * moves its tile into the saved section and hands the new path to the host.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadStickerTask extends AsyncTask<String, String, String> {
        private final String url;
        private final int position;
        /**
         * Shown in onPreExecute and closed in onPostExecute.
         */
        private ProgressDialog dialog;

        DownloadStickerTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                dialog = new ProgressDialog(activity);
                dialog.setMessage("Downloading, please wait...");
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... f_url) {
            InputStream input = null;
            URL url = null;
            Bitmap bitmap;

            try {
                // Uses the URL given to the constructor; execute is called with no arguments.
                url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, so a non-image response
                // leaves bitmap null without an exception, and the task then returns null.
                bitmap = BitmapFactory.decodeStream(input);

            } catch (IOException e) {
                e.printStackTrace();
                // After cancel(true), AsyncTask calls onCancelled, which hands the result on to
                // onPostExecute. This method still carries on to the save step.
                cancel(true);
                bitmap = null;
            } catch (NullPointerException e) {
                e.printStackTrace();
                cancel(true);
                bitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
                bitmap = null;
            }

            FileOutputStream fileOutputStream = null;
            File file = null;

            try {
                String path = url != null ? url.getPath() : null;
                // The name keeps its leading slash: a path of /images/cap3.png gives /cap3.png,
                // and File(dir, name) joins that under the folder as cap3.png.
                String fileName = path != null ? path.substring(path.lastIndexOf('/')) : null;
                File extDownloadDir = new File(Constants.getFunnyDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");

                // A file is created only when both a name and a decoded image exist, so a failed
                // download writes nothing to the folder.
                file = fileName != null && bitmap != null ? new File(extDownloadDir, fileName) : null;
                fileOutputStream = file != null ? new FileOutputStream(file) : null;

                if (bitmap != null) {
                    // When bitmap is non-null, the file and stream exist too, because the file
                    // depends on the bitmap and the stream depends on the file.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }

                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }

                if (file != null) {
                    // Registers the new file with the media scanner, then returns its absolute
                    // path, which becomes the new PATH entry.
                    MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/png"}, null);
                    return file.getAbsolutePath();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The network stream is closed whether or not the save succeeded.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached when nothing was saved or saving threw. onPostExecute treats null as
            // failure.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            try {
                super.onPostExecute(file_url);

                // A null result means no file was produced. The download dialog is dismissed on
                // both paths.
                if (file_url != null) {
                    dialog.dismiss();
                    // position is the index of the tapped URL entry at click time. That
                    // entry is the one being replaced by the saved file.
                    adapter.notifyItemRemoved(position);
                    // position is an int, so this removes by index: the tapped URL entry leaves
                    // the list before the new entry is placed.
                    stickers.remove(position);

                    // The new sticker goes after the local ones, and after the download-all entry when there is one
                    int newStickerIndex = 0;
                    // Example: the list is the tile, three saved files, then URLs, and the URL at
                    // 6 was tapped. After the removal, three PATH entries are counted plus one for
                    // the tile, so the new file goes in at 4, right after the last saved one.
                    for (StickerItem item : stickers) {
                        if (item.type == DATA_TYPE.PATH) {
                            newStickerIndex++;
                        }
                    }
                    if (!stickers.isEmpty() && stickers.get(0).type == DATA_TYPE.DOWNLOAD) {
                        newStickerIndex++;
                    }

                    // The saved file becomes a PATH entry, so a later tap on it selects it instead
                    // of downloading again.
                    stickers.add(newStickerIndex, new StickerItem(file_url, null, DATA_TYPE.PATH));
                    adapter.notifyItemInserted(newStickerIndex);
                    recyclerView.scrollToPosition(newStickerIndex);

                    // The host gets the new file's path half a second later on the main thread,
                    // after the grid has been updated and scrolled.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyListener(file_url), 500);
                } else {
                    dialog.dismiss();
                    // The URL tile stays in place, so the user can tap it again.
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * cancel is only called alongside a null bitmap, so a cancelled run always arrives here
         * with null and ends in the failure branch.
         */
        @Override
        protected void onCancelled(String file_url) {
            onPostExecute(file_url);
        }

        /**
         * The host activity must implement StickerListener. It receives the saved file's absolute
         * path.
         */
        private void notifyListener(String file_url) {
            ((StickerListener) activity).onStickerSelected(file_url);
        }
    }

    /**
     * Binds each entry of stickers to a cell. Saved files show their image. Unsaved URLs show a
     * placeholder until the remote preview arrives, and then a download badge. The download-all
     * tile shows a fixed icon.
     */
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        StickerAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(view);
        }

        @SuppressLint("NonConstantResourceId")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder1, int position) {
            try{
                StickerViewHolder holder = (StickerViewHolder) holder1;
                // Saved files hide the badge at once but swap placeholder and layout visibility
                // only when the image is ready, so a recycled cell may show its previous URL-tile
                // state until then.
                if (stickers.get(position).type == DATA_TYPE.PATH) {
                    try {
                        holder.downloadSymbol.setVisibility(View.GONE);
                        // Returning false from both callbacks lets Glide go on and put the result,
                        // or its error handling, into the target as usual.
                        Glide.with(context).load(stickers.get(position).path).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (holder.placeHolder.getVisibility() == View.VISIBLE) {
                                    holder.placeHolder.setVisibility(View.GONE);
                                }
                                if (holder.layout.getVisibility() != View.VISIBLE) {
                                    holder.layout.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }
                        }).into(holder.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).type == DATA_TYPE.URL) {
                    try {
                        // URL tiles start with the placeholder showing and the layout INVISIBLE,
                        // which keeps its space in the cell, until the preview loads.
                        if (holder.placeHolder.getVisibility() != View.VISIBLE) {
                            holder.placeHolder.setVisibility(View.VISIBLE);
                        }
                        if (holder.layout.getVisibility() == View.VISIBLE) {
                            holder.layout.setVisibility(View.INVISIBLE);
                        }
                        // The placeholder drawable fills the image view while the remote preview
                        // loads.
                        Glide.with(context).load(stickers.get(position).url).apply(new RequestOptions().placeholder(R.drawable.ic_sticker_place_holder)).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (holder.placeHolder.getVisibility() == View.VISIBLE) {
                                    holder.placeHolder.setVisibility(View.GONE);
                                }
                                if (holder.layout.getVisibility() != View.VISIBLE) {
                                    holder.layout.setVisibility(View.VISIBLE);
                                }
                                // The download badge appears only once a preview has loaded.
                                holder.downloadSymbol.setVisibility(View.VISIBLE);
                                holder.image.invalidate();
                                holder.placeHolder.invalidate();
                                return false;
                            }
                        }).into(holder.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                    try {
                        // The tile needs no remote load, so it is shown straight away with the
                        // badge hidden.
                        holder.downloadSymbol.setVisibility(View.GONE);
                        if (holder.placeHolder.getVisibility() == View.VISIBLE) {
                            holder.placeHolder.setVisibility(View.GONE);
                        }
                        if (holder.layout.getVisibility() != View.VISIBLE) {
                            holder.layout.setVisibility(View.VISIBLE);
                        }
                        Glide.with(context).load(R.drawable.download55).into(holder.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The click handler reads the holder's current adapter position, so a click acts on
                // that index in stickers.
                holder.image.setOnClickListener(view -> onItemClick(holder.getAdapterPosition(), view));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The count follows stickers directly, so every change to that list must be followed
            // by a notify call or a new adapter.
            return stickers.size();
        }

        /**
         * Acts on the entry at the clicked index. If the holder has no current position,
         * getAdapterPosition gives -1, get throws, and the catch turns the tap into a no-op.
         */
        private void onItemClick(int position, View view) {
            try {
                StickerItem stickerItem = stickers.get(position);
                if (stickers.get(position).type == DATA_TYPE.PATH) {
                    ((StickerListener) activity).onStickerSelected(stickerItem.path);
                } else if (stickers.get(position).type == DATA_TYPE.URL) {
                    // The download task later removes the entry at this same index.
                    downloadSticker(stickerItem.url, position);
                } else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                    ((StickerListener) activity).onDownloadRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the four views of a cell and fixes the cell size from the screen width.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            ImageView downloadSymbol;
            RelativeLayout layout;
            ImageView placeHolder;

            @SuppressLint("NonConstantResourceId")
            public StickerViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadSymbol = itemView.findViewById(R.id.stickersDownloadSymbol);
                layout = itemView.findViewById(R.id.stickersLayout);
                placeHolder = itemView.findViewById(R.id.placeHolderImageView);

                // Example: a screen 1080 pixels wide gives cells 360 wide and 216 high. The width
                // matches the three-column grid.
                int width = getResources().getDisplayMetrics().widthPixels;
                int itemHeight = (int) (width / 5f);
                int itemWidth = (int) (width / 3.0f);
                itemView.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemHeight));
            }
        }
    }

    /**
     * Lists the sticker folder and keeps image files whose names start with the current category,
     * in the order set by LastModifiedFileComparator. On an error, including a null category, it
     * returns the list as collected so far.
     */
    private ArrayList<StickerItem> loadLocalStickers() {
        ArrayList<StickerItem> strings = new ArrayList<>();
        try {
            // recyclerView must already be set. onCreateView ensures this by assigning it before
            // starting the load.
            File dir = new File(Constants.getFunnyDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File[] listFile = dir.listFiles();
            if (listFile != null && listFile.length > 0) {

                Arrays.sort(listFile, LastModifiedFileComparator.INSTANCE);
                strings.clear();
                for (File file : listFile) {
                    // Both strings start with a separator, and a file name cannot contain one, so
                    // the contains test matches only names that begin with the category word.
                    // Example: for a category whose string is CROWN, /flowerscrown1.png does not
                    // contain /crown and is left out, while /crown4.png is kept.
                    String path = File.separator + file.getName().toLowerCase().trim();
                    String currentCategory = File.separator + category.toString().toLowerCase();
                    // The extension test is a suffix check on the lowercased name, so upper-case
                    // extensions count as well.
                    if ((path.endsWith("png") || path.endsWith("jpg") || path.endsWith("jpeg")) && path.contains(currentCategory)) {
                        StickerItem stickerItem = new StickerItem(file.getAbsolutePath(), null, DATA_TYPE.PATH);
                        strings.add(stickerItem);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strings;
    }

    /**
     * Turns each category URL whose file is not in the folder into a URL entry, keeping the list's
     * order. A file already in the folder under the same name counts as downloaded.
     */
    private ArrayList<StickerItem> findMissingUrls() {
        ArrayList<StickerItem> items = new ArrayList<>();
        for (String url : stickerUrls) {
            // The name keeps its leading slash here too, and File joins it under the folder, so
            // this checks the same file the download tasks write.
            String fileName = url.substring(url.lastIndexOf("/"));
            File appFolder = new File(Constants.getFunnyDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers", fileName);
            if (!appFolder.exists()) {
                items.add(new StickerItem(null, url, DATA_TYPE.URL));
            }
        }
        return items;
    }

    /**
     * Starts the bulk download over the current list after making sure the folder exists and a
     * network is available, in the same way as downloadSticker.
     */
    public void downloadAllStickers() {
        try {
            File appFolder = new File(Constants.getFunnyDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // The task is given the stickers list itself, not a copy, and reads it on the
                // background thread while downloading.
                new DownloadAllStickersTask(stickers).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads every URL entry in the list it was given, saves each as a PNG and collects the
     * saved files as PATH entries. Progress is shown in a modal dialog, and onPostExecute merges
     * the results back into stickers.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAllStickersTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {
        ArrayList<StickerItem> items;
        private Dialog dialog;
        ProgressBar progressBar;
        TextView progressText;
        /**
         * Index of the entry being processed. It is written in the background and read by
         * updateProgress on the main thread.
         */
        int progress = 0;

        DownloadAllStickersTask(ArrayList<StickerItem> items) {
            this.items = items;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                // The dialog is 85 percent of the screen width.
                layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                dialog.getWindow().setAttributes(layoutParams);
                // The user cannot dismiss it, so it stays up until onPostExecute closes it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                // mutate gives this bar its own drawable state, so the tint does not spread to
                // other views that use the same drawable.
                Drawable drawable = progressBar.getProgressDrawable().mutate();
                drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(drawable);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... f_url) {

            // A fresh list is returned even when nothing was saved, so a run where every download
            // fails reaches onPostExecute with an empty list, not null.
            ArrayList<StickerItem> items1 = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                progress = i;
                // Each step posts a progress update before any network work for that entry,
                // including steps for entries that are not URLs.
                activity.runOnUiThread(()-> updateProgress());

                // Only URL entries are downloaded. Saved files and the download-all tile are
                // passed over.
                if (items.get(i).type == DATA_TYPE.URL) {
                    String url = items.get(i).url;
                    InputStream input = null;
                    URL urll = null;
                    Bitmap bitmap;
                    try {
                        urll = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) urll.openConnection();
                        connection.setDoInput(true);
                        connection.connect();

                        input = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(input);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A single failed item cancels the whole task. The loop still continues
                        // with the remaining items, and the result then goes to onCancelled.
                        cancel(true);
                        bitmap = null;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        cancel(true);
                        bitmap = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        cancel(true);
                        bitmap = null;
                    }

                    FileOutputStream fileOutputStream = null;
                    File file = null;

                    try {
                        String path = urll != null ? urll.getPath() : null;
                        // Same naming as the single download, so both tasks write the same file
                        // for the same URL.
                        String tempName = path != null ? path.substring(path.lastIndexOf('/')) : null;
                        File extDownloadDir = new File(Constants.getFunnyDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");

                        file = tempName != null && bitmap != null ? new File(extDownloadDir, tempName) : null;
                        fileOutputStream = file != null ? new FileOutputStream(file) : null;

                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        }

                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }

                        if (file != null) {
                            // Each saved file is registered with the media scanner and added as a
                            // PATH entry, in the order the URLs appeared.
                            MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/png"}, null);
                            StickerItem stickerItem = new StickerItem(file.getAbsolutePath(), null, DATA_TYPE.PATH);
                            items1.add(stickerItem);

                        }
                    } catch (Exception e) {
                        // A partly written file is deleted so that the folder check does not later
                        // treat this image as saved.
                        if (file != null) {
                            file.delete();
                        }
                        e.printStackTrace();
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return items1;
        }

        @SuppressLint("SetTextI18n")
        private void updateProgress() {
            float percentage = (progress * 100) / items.size();
            progressBar.setProgress((int) percentage);
            progressText.setText((int) percentage + "%");
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> file_url) {
            try {
                super.onPostExecute(file_url);
                if (file_url != null) {

                    // Newly saved stickers are inserted first, right after the saved ones and
                    // ahead of the URL entries. The loop then drops the download-all entry and
                    // every URL entry whose file now exists, leaving saved stickers ahead of any
                    // that still failed.
                    int insertAt = 0;
                    // Example: the tile, two saved files, then URLs U1, U2 and U3, with U1 and U3
                    // saved. insertAt is 3, which gives the tile, two files, the two new files,
                    // then U1 to U3. The loop drops the tile, U1 and U3, leaving four files then
                    // U2, and newStickerIndex becomes 4, the index of U2.
                    for (StickerItem item : stickers) {
                        if (item.type != DATA_TYPE.URL) {
                            insertAt++;
                        }
                    }
                    stickers.addAll(insertAt, file_url);
                    // The loop walks a copy because it removes from stickers as it goes. Removing
                    // from the list being iterated would throw ConcurrentModificationException.
                    ArrayList<StickerItem> oldList = new ArrayList<>(stickers);
                    int newStickerIndex = 0;
                    for (StickerItem item : oldList) {
                        if (item.type == DATA_TYPE.DOWNLOAD) {
                            // remove(Object) drops this exact entry, since StickerItem compares by
                            // identity.
                            stickers.remove(item);
                        } else if (item.type == DATA_TYPE.URL) {
                            String url = item.url;
                            // Unlike findMissingUrls, this name has no leading slash, but both
                            // forms resolve to the same file in the folder.
                            String fileName = url.substring(url.lastIndexOf("/") + 1);
                            File appFolder = new File(Constants.getFunnyDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers", fileName);
                            if (appFolder.exists()) {
                                stickers.remove(item);
                            }
                        }
                        // PATH items are counted over the copy, which includes the ones just
                        // inserted. The count is the index just past the last saved sticker once
                        // the removals are done.
                        if (item.type == DATA_TYPE.PATH) {
                            newStickerIndex++;
                        }
                    }
                    // Many positions move at once, so the whole grid is refreshed.
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(newStickerIndex);
                    oldList.clear();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    Toast.makeText(activity, "Failed to download.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while merging still closes the dialog.
                dialog.dismiss();
            }
        }

        /**
         * Any failed download cancels the task, so this path carries the files that were saved and
         * still merges them through onPostExecute.
         */
        @Override
        protected void onCancelled(ArrayList<StickerItem> file_url) {
            onPostExecute(file_url);
        }
    }

    /**
     * Reads the category, keeps the grid view and starts loading. The view is returned at once and
     * filled when the task finishes.
     */
    @SuppressLint("NonConstantResourceId")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Same key as newInstance. Without arguments, category stays null.
            category = (FunnyImageEditingActivity.STICKERS_CATEGORY) arguments.get("eye_expression_stickers");
        }
        // recyclerView is assigned before the task starts because the task reaches the sticker
        // folder through its context.
        recyclerView = view.findViewById(R.id.stickers_RecyclerView_Funny);
        new LoadStickersTask().execute();
        return view;
    }

    /**
     * One grid entry: path is set for saved files, url for unsaved images, and both are null for
     * the download-all tile.
     */
    static class StickerItem {
        private final String path;
        private final String url;
        private final DATA_TYPE type;

        StickerItem(String path, String url, DATA_TYPE type) {
            this.path = path;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * Kind of a grid entry. Binding and click handling both branch on it.
     */
    private enum DATA_TYPE {
        PATH,
        URL,
        DOWNLOAD
    }

    /**
     * The host context is cast to Activity here, so the fragment can only be attached to an
     * activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    /**
     * Implemented by the host activity. onStickerSelected receives the absolute path of a saved
     * sticker file, and onDownloadRequested is called when the download-all tile is tapped.
     */
    public interface StickerListener {
        void onStickerSelected(String url);
        void onDownloadRequested();
    }
}
