/*
 * Hosts the STL viewer. The main ViewFragment sits in R.id.mainFragment, and the options and about
 * fragments slide over it on the back stack, chosen from a six-entry navigation drawer. Static
 * methods reached through the shared instance let other threads post progress, messages, toasts,
 * frame rate and errors onto the UI thread. loadModel starts an AsyncMeshLoader, and
 * runOnCompleted takes its result, adds the mesh to the view fragment and, while a demo index is
 * set, loads the next demo file. The four display flags are read from shared preferences in
 * onCreate, passed to the view fragment as arguments, refreshed from that fragment before an
 * overlay opens and written back in onStop.
 */
package telteVo.STLView2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Also acts as the completion handler for every AsyncMeshLoader it starts, so all load results
 * come back through runOnCompleted.
 */
public class STLViewActivity extends Activity  implements ThreadCompletedHandler {
	/**
	 * Loaded one after another while currGyroDemoFile is 0 or more. The index picks both the next
	 * file and the colour runOnCompleted gives the finished mesh.
	 */
	private final String[] gyroDemoFiles = new String[] {
			"/Removable/MicroSD/EMO/Models/Gyro/GyroHousing.stl",
			"/Removable/MicroSD/EMO/Models/Gyro/Upper.stl",
			"/Removable/MicroSD/EMO/Models/Gyro/Lower.stl",
			"/Removable/MicroSD/EMO/Models/Gyro/Lines.stl",
	};

	/**
	 * Name of the preferences file holding the four display flags. The drawer's last chosen path
	 * goes to the activity's own getPreferences store instead.
	 */
	public static final String PREFS_NAME = "mwSTLViewPrefs";
	
	/**
	 * Display flags: loaded in onCreate, copied from the view fragment before an overlay opens,
	 * and saved in onStop.
	 */
	public boolean smoothShadingEnabled;
	public boolean orthographicProjectionEnabled;
	public boolean checkboardVisible;
	public boolean normalsVisible;

	/**
	 * While either flag is set, an overlay is on top in R.id.mainFragment, so the progress
	 * callbacks skip looking the container up as a ViewFragment.
	 */
	private boolean optionsFragmentIsOpen = false;
	private boolean aboutFragmentIsOpen = false;

	/**
	 * Assigned in onCreate. Every static helper dereferences it, so none of them may run before
	 * the first activity is created.
	 */
	public static STLViewActivity instance;

	/** The handler in place before the app set its own: the system's, which ends the app. */
	private static final Thread.UncaughtExceptionHandler systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * Shows an uncaught exception of another thread in the error dialog. The UI thread's own go to
	 * the system, which ends the app: with that thread gone no dialog could show.
	 */
	static void handleUncaughtException(Thread thread, Throwable throwable) {
		if (thread == Looper.getMainLooper().getThread()) {
			systemExceptionHandler.uncaughtException(thread, throwable);
		} else {
			showException(throwable);
		}
	}

	/**
	 * Positions in this array are used as bare numbers elsewhere: 3 to 5 are disabled during
	 * loads, and 4 and 5 open the options and about overlays.
	 */
	private String[] drawerContent = {
			"Load Model",
			"Add Model",
			"Clear Models",
			"Model Stats",
			"Options",
			"About"
	};

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	private FragmentManager fragmentManager;
	private MenuItem menuItemCancel;

	// Load mesh in own Thread to avoid blocking GUI.
	private AsyncMeshLoader meshLoader;
	/**
	 * The Cancel menu item cancels this client only when it is non-null.
	 */
	private NCClient currentNCClient = null;
	private boolean simulationCancelled = false;
	/**
	 * -1 means no demo sequence is running. Values 0 to 3 index gyroDemoFiles for the load in
	 * progress.
	 */
	private int currGyroDemoFile = -1;
	/**
	 * Set when a load starts and cleared when it completes, with or without error. While it is
	 * set, drawer entries 3 to 5 are disabled and drawn at 40% opacity.
	 */
	private boolean isLoadingMesh = false;

	/**
	 * Builds the dialog text from the exception message followed by the full stack trace, printed
	 * into a StringWriter. The work is posted to the UI thread, so any thread may call this.
	 */
	public static void showException(final Throwable exp) {
		instance.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(instance);

				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				exp.printStackTrace(printWriter);
				String stack = result.toString();

				builder.setMessage("Error!\nReason:\n\n" + exp.getMessage() + "\n\nStack:\n" + stack);
				builder.setCancelable(true);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}


	public static void showToast(final String message, final int duration) {
		instance.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(instance, message, duration).show();
			}
		});
	}

	public static void showMessage(final String message) {
		instance.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	/**
	 * The window reference is taken on the calling thread; only setTitle is posted. Example: 59.94
	 * is shown as " FPS: 59.9".
	 */
	public static void ShowFPS(final float fps) {
		final Window w = instance.getWindow();
		instance.runOnUiThread(new Runnable() {
			public void run() {
				w.setTitle( String.format(" FPS: %.1f", fps) );
			}
		});
	}

	/**
	 * The overlay check runs when the posted task runs on the UI thread, not when it is posted.
	 * With an overlay up, the update is dropped rather than queued.
	 */
	public static void progressChanged(Object sender, final int progress) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (!instance.aboutFragmentIsOpen && !instance.optionsFragmentIsOpen) {
					ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
					viewFrag.setProgress(progress);
				}
			}
		});
	}

	public static void progressTextChanged(final String message) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (!instance.aboutFragmentIsOpen && !instance.optionsFragmentIsOpen) {
					ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
					viewFrag.setProgressText(message);
				}
			}
		});
	}

	public static void progressFinished() {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (!instance.aboutFragmentIsOpen && !instance.optionsFragmentIsOpen) {
					ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
					viewFrag.setProgressTableVisibility(View.GONE);
				}
			}
		});
	}
	public static void globalProgressChanged(Object sender, final int progress) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (!instance.aboutFragmentIsOpen && !instance.optionsFragmentIsOpen) {
					ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
					viewFrag.setGlobalProgress(progress);
				}
			}
		});
	}

	/**
	 * Looks the fragment up by its tag rather than by container id and checks for null, so the
	 * lookup does not depend on which fragment is on top.
	 */
	public static void globalProgressTextChanged(final String message) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentByTag("viewFragment");
				if (viewFrag != null) {
					viewFrag.setGlobalProgressText(message);
				}
			}
		});
	}

	public static void globalProgressFinished() {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentByTag("viewFragment");
				if (viewFrag != null) {
					viewFrag.setGlobalProgressTableVisibility(View.GONE);
				}
			}
		});
		// menuItemCancel is null until onCreateOptionsMenu has run. It is hidden on the calling
		// thread, outside the posted task.
		if (instance.menuItemCancel != null) {
			instance.menuItemCancel.setVisible(false);
		}

	}

	public static void runOnUIThread(Runnable r) { instance.runOnUiThread(r); }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installed first, so exceptions on worker threads from this point on reach
		// handleUncaughtException and the error dialog.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread arg0, Throwable arg1) {
				handleUncaughtException(arg0, arg1);
			}
		});

		// Defaults when nothing is saved: smooth shading and checkerboard on, orthographic
		// projection and normals off.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		smoothShadingEnabled = settings.getBoolean("pref_smooth_shading", true);
		orthographicProjectionEnabled = settings.getBoolean("pref_ortho", false);
		checkboardVisible = settings.getBoolean("pref_checkboard_visible", true);
		normalsVisible = settings.getBoolean("pref_normals_visible", false);

		// Set before the try block, so showException in the catch can post through it.
		instance = this;

		try {
			setTitle("STL View 2.0 - powered by Sample Vendor");
			fragmentManager = getFragmentManager();

			setContentView(R.layout.main);

			Bundle bundle = new Bundle();
			bundle.putBoolean("pref_smooth_shading", smoothShadingEnabled);
			bundle.putBoolean("pref_ortho", orthographicProjectionEnabled);
			bundle.putBoolean("pref_checkboard_visible", checkboardVisible);
			bundle.putBoolean("pref_normals_visible", normalsVisible);

			ViewFragment viewFragment=new ViewFragment();
			viewFragment.setArguments(bundle);

			// display "ViewFragment"
			FragmentTransaction fragmentTransaction =
					instance.fragmentManager.beginTransaction();
			// The tag "viewFragment" is what globalProgressTextChanged and globalProgressFinished
			// look up; the other callbacks use the container id.
			fragmentTransaction.replace(R.id.mainFragment, viewFragment, "viewFragment");
			fragmentTransaction.commit();

			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerList = (ListView) findViewById(R.id.left_drawer);

			drawerList.setAdapter(new ArrayAdapter<String>(this,
					R.layout.drawer_list_item, drawerContent) {
				@Override
				public boolean isEnabled(int position) {
					// Entries 3 to 5 report disabled while isLoadingMesh is set; every other
					// entry, and these same entries when no load runs, stay enabled.
					if ((position == 3 || position == 4 || position == 5) && isLoadingMesh) {
						notifyDataSetChanged();
						return false;
					}
					return true;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view;
					// Both branches get the same view from the base adapter. Only the alpha
					// differs: 1 when enabled, 0.4 when disabled.
					if (isEnabled(position)) {
						view = super.getView(position, convertView, parent);
						view.setAlpha(1);
					} else {
						view = super.getView(position, convertView, parent);
						view.setAlpha(0.4f);
					}
					return view;
				}
			});

			drawerList.setOnItemClickListener(new DrawerItemClickListener());

			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
					R.drawable.ic_drawer, R.string.drawer_open,
					R.string.drawer_close) {
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
				}

				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
				}
			};

			drawerLayout.setDrawerListener(drawerToggle);

			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);

			String path;
			Intent i = super.getIntent();
			// The launching intent is used only if it carries a URI with a path. For MIME type
			// application/sla, the content URI is resolved to a file path through the MediaStore
			// DATA column; for any other type, the URI's own path is loaded.
			if(i != null && i.getData() != null && i.getData().getPath() != null) {
				if(i.getType() != null && i.getType().equals("application/sla")) {
					Uri contentUri = i.getData();
					String[] proj={ MediaStore.Files.FileColumns.DATA };
                    CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
                    Cursor cursor = loader.loadInBackground();
		            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
		            cursor.moveToFirst();
		            path = cursor.getString(column_index);
		            cursor.close();
					loadModel(path);
				} else {
					path = i.getData().getPath();
					loadModel(path);
				}
			}
			// Locks the activity to landscape after setup.
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} catch(Exception exp) {
			showException(exp);
		}
	}

	// Drawer listener class
	class DrawerItemClickListener implements ListView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// With an overlay open, tapping its own entry (4 for options, 5 for about) only closes
			// it and returns. Any other entry first pops the overlay and runs the pop at once, so
			// the view fragment is back in the container before the switch below.
			if (optionsFragmentIsOpen || aboutFragmentIsOpen) {
				if ((position == 4 && optionsFragmentIsOpen) || (position == 5 && aboutFragmentIsOpen)) {
					transitionToViewFragment();
					drawerLayout.closeDrawer(drawerList);
					getFragmentManager().executePendingTransactions();
					return;
				} else {
					transitionToViewFragment();
					getFragmentManager().executePendingTransactions();
				}
			}

			// The stored value is the last selected file itself, not its folder. FileChooserView
			// takes it as its starting point, and "/" is used before any choice is made.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			final String dirName = settings.getString("STLDirectory", "/");

			final FileChooserView fc = new FileChooserView();
			final ViewFragment viewFrag;
			if (!aboutFragmentIsOpen && !optionsFragmentIsOpen) {
				viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
			} else {
				viewFrag = null;
			}

			drawerList.setItemChecked(position, false);

			switch(position) {
			case 0: // Load Model

				fc.setExtension(".stl");
				fc.setInitialFile(dirName);

				// The confirm handler saves the selection, clears all models with clearModels,
				// then loads the file. Add Model below differs only in calling clearNCModels
				// instead.
				fc.show(STLViewActivity.this, new OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(viewFrag != null) {

							SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("STLDirectory", fc.getSelectedFile());
							editor.commit();

							viewFrag.clearModels();
							loadModel(fc.getSelectedFile());
						}
					}
				});
				break;

			case 1: // Add Model

				fc.setExtension(".stl");
				fc.setInitialFile(dirName);

				fc.show(STLViewActivity.this, new OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(viewFrag != null) {

							SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("STLDirectory", fc.getSelectedFile());
							editor.commit();

							viewFrag.clearNCModels();
							loadModel(fc.getSelectedFile());
						}
					}
				});
				break;

			case 2: // Clear Models

				if(viewFrag != null) {
					try {
						viewFrag.clearModels();
					} catch(Exception e) {
						showException(e);
					}
				}
				break;

			case 3: // Model Stats

				if(viewFrag != null) {
					try {
						ModelStats stats = viewFrag.getModelStats();
						// The footprint is divided by 1024 and shown with one decimal; for
						// example, 204800 bytes shows as 200.0 kB.
						String message = String.format("Vertex Count:\t\t\t%d\n" + "Triangle Count:\t\t%d\n" + "Memory Footprint:\t%.1f kB",
								stats.vertexCount,
								stats.triangleCount,
								stats.memoryFootprint / 1024.0);

						showMessage(message);
					} catch(Exception e) {
						showException(e);
					}
				}
				break;


			case 4: // Options
				if (!optionsFragmentIsOpen) {
					transitionToOptionsFragment();
				} else {
					transitionToViewFragment();
				}
				break;
			case 5: // About
				if (!aboutFragmentIsOpen) {
					transitionToAboutFragment();
				} else {
					transitionToViewFragment();
				}
				break;
			}
			// Every branch that does not return early closes the drawer here.
			drawerLayout.closeDrawer(drawerList);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single Cancel item, created hidden. globalProgressFinished hides it again.
		MenuItem item = menu.add("Cancel");
		menuItemCancel = item;
		item.setVisible(false);
		item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Records that the user asked for a cancel before telling the client to cancel.
				if (currentNCClient != null) {
					simulationCancelled = true;
					currentNCClient.cancel();
				}
				return true;
			}
		});
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open overlay by popping the back stack. With none open, it finishes the
		// activity.
		if (instance.aboutFragmentIsOpen || instance.optionsFragmentIsOpen) {
			transitionToViewFragment();
		} else {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Marks a load as running and refreshes the drawer so entries 3 to 5 grey out, resets the
	 * progress display to 0, and starts the loader thread. The activity's intent is then replaced
	 * with a file URI built from the path.
	 */
	private void loadModel(String modelName) {
		try {
			isLoadingMesh = true;
			final ArrayAdapter adapter = (ArrayAdapter) drawerList.getAdapter();
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
			if (viewFrag != null) {
				viewFrag.setProgressBarVisibility(View.VISIBLE);
				viewFrag.setProgressText("Add Model");
				viewFrag.setProgress(0);
			}

			meshLoader = new AsyncMeshLoader(this, modelName);
			meshLoader.setCompletedHandler(this);
			meshLoader.StartThread();

			Intent i = new Intent();
			i.setData(Uri.fromFile(new File(modelName)));
			super.setIntent(i);

		} catch (Exception exp) {
			showException(exp);
		}
	}

	@Override
	@SuppressWarnings("static-access")
	public void runOnCompleted(Object sender, Exception error) {
		// Clears the loading flag and refreshes the drawer, so entries 3 to 5 are enabled again
		// whether or not the load failed.
		isLoadingMesh = false;
		final ArrayAdapter adapter = (ArrayAdapter) drawerList.getAdapter();
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
		// On error only the dialog is shown. The mesh is the sender's, as a later load may have
		// replaced meshLoader.
		if(error  != null) {
			showException(error);

		} else {
			ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
			if (viewFrag != null) {
				Mesh mesh = ((AsyncMeshLoader) sender).getMesh();
				// Colour by demo index: 0 black with drawTransformed off, 1 blue, 2 red, 3 white
				// with a surface redraw. At -1 no case matches and setColor is not called.
				switch (currGyroDemoFile) {
				case 0: //GyroHousing
					mesh.drawTransformed = false;
					mesh.setColor(Color.BLACK);
					break;
				case 1: //Upper
					mesh.setColor(Color.BLUE);
					break;
				case 2: //Lower
					mesh.setColor(Color.RED);
					break;
				case 3: //Lines
					mesh.setColor(Color.WHITE);
					viewFrag.redrawSurfaceView();
					break;
				}
				viewFrag.addMesh(mesh);
				// After the last demo mesh, the eye is placed on the y axis at 580, looking at the
				// origin, with axes and checkerboard hidden.
				if (currGyroDemoFile == 3) {
					viewFrag.setCenter(new Point3d(0, 0, 0));
					viewFrag.setEye(new Point3d(0, 580, 0));
					viewFrag.showAxes(false);
					viewFrag.setCheckerBoard(false);
				}
			}
		}

		// Both progress displays are closed whether the load succeeded or failed.
		progressFinished();
		globalProgressFinished();

		// Advances the demo even after an error. For example, after index 3 completes, the index
		// becomes 4, equal to the array length, so it resets to -1 and no further file loads.
		if (currGyroDemoFile >= 0) {
			currGyroDemoFile++;
			if (currGyroDemoFile >= gyroDemoFiles.length) {
				currGyroDemoFile = -1;
			} else {
				loadModel(gyroDemoFiles[currGyroDemoFile]);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Writes the same four keys onCreate reads. apply stores them without waiting for the
		// write to disk.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_smooth_shading", smoothShadingEnabled);
		editor.putBoolean("pref_ortho", orthographicProjectionEnabled);
		editor.putBoolean("pref_checkboard_visible", checkboardVisible);
		editor.putBoolean("pref_normals_visible", normalsVisible);

		editor.apply();

	}

	private void transitionToOptionsFragment () {

		// Unchecks all six entries and then checks Options, so only that entry shows as selected.
		for (int i = 0; i < drawerContent.length; i++) {
			drawerList.setItemChecked(i, false);
		}

		drawerList.setItemChecked(4, true);

		ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
		if(viewFrag != null) {
			// Copies the view fragment's current settings into the fields that onStop saves.
			smoothShadingEnabled = viewFrag.getSmoothShading();
			orthographicProjectionEnabled = viewFrag.getOrtho();
			checkboardVisible = viewFrag.getCheckboard();
			normalsVisible = viewFrag.getNormals();
		}

		viewFrag.deactivateImageButtons();

		OptionsFragment optionsFragment = new OptionsFragment();
		optionsFragment.setViewFragment(viewFrag);

		FragmentTransaction fragmentTransaction = instance.fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom,
				R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		// Uses add, not replace, so the view fragment stays underneath. addToBackStack lets
		// popBackStack in transitionToViewFragment remove the overlay, and
		// executePendingTransactions below makes the add take effect immediately.
		fragmentTransaction.add(R.id.mainFragment, optionsFragment, "optionsFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		instance.optionsFragmentIsOpen = true;

		getFragmentManager().executePendingTransactions();
	}

	private void transitionToAboutFragment () {

		for (int i = 0; i < drawerContent.length; i++) {
			drawerList.setItemChecked(i, false);
		}

		// Same steps as the options transition, but the About entry is checked and no settings
		// fragment is wired to the view.
		drawerList.setItemChecked(5, true);

		ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
		if(viewFrag != null) {
			smoothShadingEnabled = viewFrag.getSmoothShading();
			orthographicProjectionEnabled = viewFrag.getOrtho();
			checkboardVisible = viewFrag.getCheckboard();
			normalsVisible = viewFrag.getNormals();
		}

		viewFrag.deactivateImageButtons();

		Fragment aboutFragment = new AboutFragment();

		FragmentTransaction fragmentTransaction = instance.fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom,
				R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		fragmentTransaction.add(R.id.mainFragment, aboutFragment, "aboutFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		instance.aboutFragmentIsOpen = true;

	}

	private void transitionToViewFragment () {

		for (int i = 0; i < drawerContent.length; i++) {
			drawerList.setItemChecked(i, false);
		}

		// Pops the top overlay and clears both flags. Running the pending pop at once makes the
		// container lookup below return the view fragment again.
		instance.fragmentManager.popBackStack();
		instance.optionsFragmentIsOpen = false;
		instance.aboutFragmentIsOpen = false;

		getFragmentManager().executePendingTransactions();

		ViewFragment viewFrag = (ViewFragment) instance.fragmentManager.findFragmentById(R.id.mainFragment);
		viewFrag.activateImageButtons();
	}
}
