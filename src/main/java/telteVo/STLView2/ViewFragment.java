/*
 * Fragment that hosts the 3D MySurfaceView and overlays it with three buttons: a view-picker
 * dialog, a mesh color picker and a switch for the sensor-driven camera. onCreateView builds every
 * widget, brings shading, projection, checkerboard and normals in line with the fragment
 * arguments, and wires the buttons; onDestroyView releases the sensor camera. Two progress panels,
 * one per task and one global, are driven by setters that skip repeated values and reveal their
 * tables once text arrives. The remaining methods forward to the surface view or its renderer, and
 * each toggle copies the new state into the activity's shared fields.
 */
package telteVo.STLView2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ViewFragment extends Fragment {

    /**
     * Static, so one label is shared by every instance; each onCreateView replaces it with a new
     * TextView added to the layout.
     */
    public static TextView sensorText;
    View mainView;
    private MySurfaceView surfaceView;
    // image buttons
    private ImageButton views;
    private ImageButton colors;
    private ImageButton gyroCam;
    // the sensor camera, null when it could not be made
    private GSensorCamera gyro;
    // progress
    private ProgressBar progressBar;
    private TextView progressPercentage;
    private TextView progressText;
    private TableLayout progressTable;
    private ProgressBar globalProgressBar;
    private TextView globalProgressPercentage;
    private TextView globalProgressText;
    private TableLayout globalProgressTable;
    /**
     * Perspective index picked in the view dialog; it is -1 while the dialog is open and nothing
     * has been picked, and it is read when the dialog is dismissed.
     */
    private int requestedPerspective = 0;

    /**
     * Last per-task value shown; because it starts at 0, a first setProgress(0) changes nothing.
     */
    private int lastProg = 0;
    /**
     * The last global value shown by this fragment's bar.
     */
    int globalLastProg = 0;

    /**
     * Every widget field is assigned here, so the setters below must not run before this method
     * has.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = mainView = inflater.inflate(R.layout.fragment_view, container, false);
        surfaceView = new MySurfaceView(getActivity());
        final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.fragment_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        progressText = (TextView) view.findViewById(R.id.progressText);
        progressPercentage = (TextView) view.findViewById(R.id.progressPercentage);
        progressTable = (TableLayout) view.findViewById(R.id.tableProgress);
        globalProgressBar = (ProgressBar) view.findViewById(R.id.globalProgressbar);
        globalProgressText = (TextView) view.findViewById(R.id.globalProgressText);
        globalProgressPercentage = (TextView) view.findViewById(R.id.globalProgressPercentage);
        globalProgressTable = (TableLayout) view.findViewById(R.id.globalTableProgress);
        // Both progress tables start hidden; setProgressText and setGlobalProgressText reveal
        // them.
        progressTable.setVisibility(View.GONE);
        globalProgressTable.setVisibility(View.GONE);

        // Added after the layout's other children, so the RelativeLayout draws it above them.
        sensorText = new TextView(view.getContext());
        rl.addView(sensorText);
        // The surface view's methods flip options rather than set them, so each one is toggled
        // only when its current state differs from the argument, and each toggle also updates the
        // activity's flag; getArguments() must not be null here.
        if (getSmoothShading() != getArguments().getBoolean("pref_smooth_shading"))
            ViewFragment.this.toggleSmoothShading();
        if (getOrtho() != getArguments().getBoolean("pref_ortho"))
            ViewFragment.this.toggleOrtho();
        if (getCheckboard() != getArguments().getBoolean("pref_checkboard_visible"))
            ViewFragment.this.toggleCheckboard();
        // Normals visibility is static state on Mesh, so it applies to all meshes rather than to
        // this surface view alone.
        if (getNormals() != getArguments().getBoolean("pref_normals_visible"))
            toggleNormals();
        views = (ImageButton) view.findViewById(R.id.views);
        views.setClickable(true);
        // Only the button's image shows.
        views.setBackgroundColor(Color.TRANSPARENT);
        views.setHapticFeedbackEnabled(true);
        views.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = view.getContext();
                AlertDialog.Builder b = new AlertDialog.Builder(c);
                b.setTitle("Set View");
                final AlertDialog dialog = b.create();
                // Reset so that closing the dialog without a pick, by cancel or back, leaves the
                // perspective unchanged in the dismiss listener.
                requestedPerspective = -1;

                final View menu = inflater.inflate(R.layout.viewmenu, null);

                // each touchable item of the menu selects the perspective with its index
                int i = 0;
                // getTouchables order sets the index: the third touchable item, for example,
                // requests perspective 2.
                for (View item : menu.getTouchables()) {
                    // A final copy of i is needed because the anonymous listener can only capture
                    // an effectively final local.
                    final int threadSafeI = i;
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestedPerspective = threadSafeI;
                            // Dismissing fires the dismiss listener below, which applies the
                            // choice.
                            dialog.dismiss();
                        }
                    });
                    i++;
                }

                dialog.setView(menu);
                dialog.setCancelable(true);
                dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (requestedPerspective >= 0) {
                            try {
                                // Waits a quarter second on the thread running the callback before
                                // switching; if the sleep is interrupted, the switch still
                                // happens.
                                Thread.sleep(250);
                            } catch (Exception ex) {
                            }
                            surfaceView.setPerspective(requestedPerspective);
                        }
                    }
                });
                dialog.show();
            }
        });

        colors = (ImageButton) view.findViewById(R.id.colors);
        colors.setBackgroundColor(Color.TRANSPARENT);
        colors.setHapticFeedbackEnabled(true);
        colors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Cancel leaves the color unchanged; OK passes the picked color to the surface
                    // view's setLastMeshColor.
                    AmbilWarnaDialog.OnAmbilWarnaListener listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onCancel(AmbilWarnaDialog ambilWarnaDialog) {
                        }

                        @Override
                        public void onOk(AmbilWarnaDialog ambilWarnaDialog, int color) {
                            surfaceView.setLastMeshColor(color);
                        }
                    };

                    // The picker opens at Mesh.DEFAULTCOLOR each time and is built on the
                    // activity's static instance; any exception is shown through the activity
                    // rather than escaping the click.
                    AmbilWarnaDialog awd = new AmbilWarnaDialog(STLViewActivity.instance, Mesh.DEFAULTCOLOR, listener);
                    awd.show();
                } catch (Exception ex) {
                    STLViewActivity.showException(ex);
                }
            }
        });

        FrameLayout frameMain = (FrameLayout) view.findViewById(R.id.frameMain);
        // Index 0 puts the surface view beneath the frame's other children, so the overlays are
        // drawn on top of it.
        frameMain.addView(surfaceView, 0);

        gyroCam = (ImageButton) view.findViewById(R.id.gyrocam);
        gyroCam.setBackgroundColor(Color.TRANSPARENT);
        gyroCam.setHapticFeedbackEnabled(true);
        // If the GSensorCamera constructor throws, gyro stays null and the button is hidden;
        // onDestroyView and activateImageButtons both check that null.
        try {

            // The sensor camera shares the surface view's renderer, so moving it changes what is
            // drawn.
            gyro = new GSensorCamera(view.getContext(), surfaceView.getRenderer());

            gyroCam.setClickable(true);
            gyroCam.setHapticFeedbackEnabled(true);
            gyroCam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the sensor camera runs, the view and color buttons are hidden, and the
                    // icon switches between gyro when on and gyrooff when off.
                    if (gyro.isActive()) {
                        views.setVisibility(View.VISIBLE);
                        colors.setVisibility(View.VISIBLE);
                        gyro.deactivate();
                        gyroCam.setImageResource(R.drawable.gyrooff);
                    } else {
                        views.setVisibility(View.INVISIBLE);
                        colors.setVisibility(View.INVISIBLE);
                        gyro.activate();
                        gyroCam.setImageResource(R.drawable.gyro);
                    }
                }
            });
        } catch (Exception ex) {
            // sensor camera unavailable: hide its button
            gyroCam.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * The sensor camera's listener is registered for the view's lifetime, so it is let go here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // gyro is null when construction failed in onCreateView.
        if (gyro != null) {
            gyro.release();
        }
    }

    /**
     * Returns early before onCreateView, and a value equal to the last one shown is skipped; a
     * value above 0 also sets the label (42 gives "42%"), while 0 or below clears the label but
     * still moves the bar.
     */
    public void setProgress(int progress) {
        if (progressBar != null && progressPercentage != null) {
            if (progress != lastProg) {
                progressBar.setProgress(progress);
                if (progress > 0)
                    progressPercentage.setText(progress + "%");
                else
                    progressPercentage.setText("");
                lastProg = progress;
            }
        }
    }

    /**
     * Reveals the per-task table the first time text arrives; only progressText is null-checked,
     * so progressTable must exist too.
     */
    public void setProgressText(String text) {
        if (progressText != null) {
            if (progressTable.getVisibility() != View.VISIBLE) {
                progressTable.setVisibility(View.VISIBLE);
            }
            progressText.setText(text);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setProgressBarVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * Has no null check, so it must only be called after onCreateView.
     */
    public void setProgressTableVisibility(int visibility) {
        progressTable.setVisibility(visibility);
    }

    /**
     * Follows the same rules as setProgress with its own last value, but has no null guard;
     * calling it with 0 right after creation does nothing because globalLastProg starts at 0.
     */
    public void setGlobalProgress(int progress) {
        if (progress != globalLastProg) {
            globalProgressBar.setProgress(progress);
            if (progress > 0)
                globalProgressPercentage.setText(progress + "%");
            else
                globalProgressPercentage.setText("");
            globalLastProg = progress;
        }
    }

    /**
     * Reveals the global table the first time text arrives.
     */
    public void setGlobalProgressText(String text) {
        if (globalProgressTable.getVisibility() != View.VISIBLE) {
            globalProgressTable.setVisibility(View.VISIBLE);
        }
        globalProgressText.setText(text);
    }

    /**
     * Has no null check, so the global widgets must already exist.
     */
    public void setGlobalProgressBarVisibility(int visibility) {
        globalProgressBar.setVisibility(visibility);
    }

    public void setGlobalProgressTableVisibility(int visibility) {
        globalProgressTable.setVisibility(visibility);
    }

    public void redrawSurfaceView() {
        surfaceView.redraw();
    }

    public void addMesh(Mesh mesh) {
        surfaceView.addMesh(mesh);
    }

    /**
     * Sets the renderer's camera center directly; the sensor camera drives the same renderer.
     */
    public void setCenter(Point3d center) {
        surfaceView.getRenderer().setCenter(center);
    }

    public void setEye(Point3d eye) {
        surfaceView.getRenderer().setEye(eye);
    }

    /**
     * Writes the renderer's public field directly and does not request a redraw.
     */
    public void showAxes(boolean show) {
        surfaceView.getRenderer().showAxes = show;
    }

    public void setCheckerBoard(boolean show) {
        surfaceView.getRenderer().setCheckerboard(show);
    }

    public void clearModels() {
        surfaceView.clearModels();
    }

    public void clearNCModels() {
        surfaceView.clearNCModels();
    }

    /**
     * These getters report the surface view's current state, which onCreateView compares with the
     * arguments.
     */
    public boolean getSmoothShading() {
        return surfaceView.getSmoothShading();
    }

    public boolean getOrtho() {
        return surfaceView.getOrtho();
    }

    public boolean getCheckboard() {
        return surfaceView.getCheckerboard();
    }

    public boolean getNormals() {
        return Mesh.getNormals();
    }

    /**
     * Each toggle first flips the state and then reads it back into the matching
     * STLViewActivity.instance field, so that flag matches the view afterwards; the activity
     * instance must not be null.
     */
    public void toggleSmoothShading() {
        surfaceView.toggleSmoothShading();
        STLViewActivity.instance.smoothShadingEnabled = getSmoothShading();
    }

    public void toggleOrtho() {
        surfaceView.toggleOrtho();
        STLViewActivity.instance.orthographicProjectionEnabled = getOrtho();
    }

    public void toggleCheckboard() {
        surfaceView.toggleCheckboard();
        STLViewActivity.instance.checkboardVisible = getCheckboard();
    }

    /**
     * Flips Mesh's static normals flag, so every mesh is affected.
     */
    public void toggleNormals() {
        Mesh.toggleNormals();
        STLViewActivity.instance.normalsVisible = getNormals();
    }

    public ModelStats getModelStats() {
        return surfaceView.getModelStats();
    }

    /**
     * Disables all three buttons and hides them, gyroCam even when its sensor camera exists;
     * INVISIBLE keeps their layout space, and activateImageButtons undoes this.
     */
    public void deactivateImageButtons() {
        colors.setEnabled(false);
        colors.setVisibility(View.INVISIBLE);
        gyroCam.setEnabled(false);
        gyroCam.setVisibility(View.INVISIBLE);
        views.setEnabled(false);
        views.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows and enables all three buttons, gyroCam only when its sensor camera exists.
     */
    public void activateImageButtons() {
        colors.setEnabled(true);
        colors.setVisibility(View.VISIBLE);
        gyroCam.setEnabled(true);
        // Uses GONE when gyro is null, matching the hiding done in onCreateView.
        gyroCam.setVisibility(gyro != null ? View.VISIBLE : View.GONE);
        views.setEnabled(true);
        views.setVisibility(View.VISIBLE);
    }
}
