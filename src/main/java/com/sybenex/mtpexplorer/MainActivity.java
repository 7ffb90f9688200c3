/*
 * An Android activity that browses USB-attached MTP devices and imports their objects to device
 * storage or an SD card folder. It works at two depths held in the shared ApplicationState: a
 * device list and, once a device is opened, that device's object list; openDevice callbacks and
 * back() move between them. Each list is enumerated on a background thread and bound to the
 * ListView on the UI thread, with an enumerating dialog shown in between. Import actions may pass
 * through a folder picker or a runtime permission request, either of which can resume the same
 * import by request code. The list is then handed to an ImportManager, whose callbacks drive
 * progress, overwrite prompts, cancellation and completion, while USB attach and detach broadcasts
 * refresh the list or tear down the open device.
 */
package com.sybenex.mtpexplorer;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {
	/**
	 * Obtained from getInstance(). Its fields, such as explorerDepth, objectList, importManager
	 * and sdCardDir, are read and written in this class from both the UI thread and worker
	 * threads.
	 */
	private final ApplicationState  state                         = ApplicationState.getInstance();
	private final MtpInterface      mtp                           = MtpInterface.getInstance();
	/**
	 * Request codes 10001 to 10004 serve both as requestPermissions codes and as values kept in
	 * state.lastRequestCode. importObject(int) maps each one to a markedOnly/deleteAfterImport
	 * pair; for example, 10004 gives (true, true). 10005 is used only for the document-tree picker
	 * result.
	 */
	private static final int        REQUEST_CODE_IMPORT_ALL         = 10001;
	private static final int        REQUEST_CODE_IMPORT_SELECTED    = 10002;
	private static final int        REQUEST_CODE_IMPORT_AND_DELETE_ALL = 10003;
	private static final int        REQUEST_CODE_IMPORT_AND_DELETE_SELECTED = 10004;
	private static final int        REQUEST_CODE_SD_CARD_FOLDER     = 10005;
	private ProgressDialog          progress                        = null;
	private BroadcastReceiver       usbAttachedReceiver = null;
	private BroadcastReceiver       usbDetachedReceiver = null;
	private MenuItem                actionImportAll                 = null;
	private MenuItem                actionImportSelected            = null;
	private MenuItem                actionImportAndDeleteAll        = null;
	private MenuItem                actionImportAndDeleteSelected   = null;
	private MenuItem                actionClearSelection            = null;
	private MenuItem                actionSelectAll                 = null;
	private MenuItem                actionCrashLog                  = null;
	private MenuItem				actionFolderLocation			= null;
	/**
	 * Set when a detach broadcast is taken up and cleared on the UI thread once its handling ends,
	 * so only one detach is handled at a time.
	 */
	private boolean                 handlingDetachUsb               = false;
	private AlertDialog				alertDialog						= null;
	private static final String     DIALOG_TAG_ENUMERATING_OBJECTS  = "enumering_objects";
	private static final String     DIALOG_TAG_IMPORTING_OBJECTS    = "importing_objects";
	/**
	 * Static so that worker threads, receivers and the MTP layer can reach the current activity.
	 * Each onCreate reassigns it, so a re-created activity replaces the earlier reference.
	 */
	private static       WeakReference<AppCompatActivity> weakReferenceMainActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before anything below calls get() on it, which refreshList and
		// updateImportManager both do.
		weakReferenceMainActivity = new WeakReference<>(this);
		
		// Installed once per process, so the handler never forwards to another copy of itself.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashLogExceptionHandler(getApplicationContext()));
		}
		
		// Gates showEnumeratingDialog; onPause clears it.
		state.visible = true;
		
		setContentView(R.layout.activity_main);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// The MTP layer needs the system USB service before refreshList builds the first device
		// list.
		mtp.setUsbManager((UsbManager) getSystemService(USB_SERVICE));
		
		// With reload false, device depth lists devices, and object depth reuses state.objectList
		// when it is still set rather than enumerating again.
		refreshList(false);
		// Re-points the callbacks of an import still running from an earlier activity instance at
		// this activity.
		updateImportManager();
	}
	
	@Override
	protected void onResume() {
		state.visible = true;
		// Cleared on every resume. The detach receiver only defers its handling, by setting
		// usbDetached, while this is non-null.
		state.selectedObject = null;
		super.onResume();
		
		// Restores the SD card tree URI that onActivityResult saved, but only when none is held in
		// memory.
		if (state.sdCardDir == null) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String uriSaved = sharedPreferences.getString("external_storage_uri", null);
			
			if (uriSaved != null) {
				state.sdCardDir = DocumentFile.fromTreeUri(this, Uri.parse(uriSaved));
			}
		}
		
		mtp.registerReceiver(weakReferenceMainActivity);
		
		// Receivers left from an earlier onResume with no onStop in between are unregistered
		// before new ones are made, so each broadcast reaches only one receiver.
		if (usbAttachedReceiver != null) {
			unregisterReceiver(usbAttachedReceiver);
		}
		
		if (usbDetachedReceiver != null) {
			unregisterReceiver(usbDetachedReceiver);
		}
		
		usbAttachedReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						// Only the device list reacts to an attach. The thread does nothing but
						// post refreshList to the UI thread.
						if (state.explorerDepth == ApplicationState.EXPLORER_DEPTH_DEVICE) {
							(new Thread(new Runnable() {
								@Override public void run() {
									runOnUiThread(new Runnable() {
										@Override public void run() {
											refreshList(false);
										}
									});
								}
							})).start();
						}
					}
				}
			}
		};
		
		usbDetachedReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				// Repeated detach broadcasts are ignored until the flag is cleared. That happens
				// after the device-list refresh, after back() in deviceDetachedWhileBusy(), or at
				// once when the open device is not the one that went.
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && !handlingDetachUsb) {
					handlingDetachUsb = true;
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						// Cases in order: at device depth, just redraw the list; with
						// selectedObject set, record usbDetached for onResume to finish; if the
						// open device's id matches, tear it down now.
						if (state.explorerDepth == ApplicationState.EXPLORER_DEPTH_DEVICE) {
							(new Thread(new Runnable() {
								@Override public void run() {
									runOnUiThread(new Runnable() {
										@Override public void run() {
											refreshList(false);
											handlingDetachUsb = false;
										}
									});
								}
							})).start();
						} else if (state.selectedObject != null) {
							(new Thread(new Runnable() {
								@Override public void run() {
									runOnUiThread(new Runnable() {
										@Override public void run() {
											Toast.makeText(weakReferenceMainActivity.get(), "USB device detached", Toast.LENGTH_SHORT).show();
											// onResume sees this flag and calls
											// deviceDetachedWhileBusy() then. handlingDetachUsb
											// stays true until that completes, so detaches that
											// arrive meanwhile are ignored.
											state.usbDetached = true;
										}
									});
								}
							})).start();
						} else if (mtp.getDeviceId() == device.getDeviceId()) {
							(new Thread(new Runnable() {
								@Override public void run() {
									runOnUiThread(new Runnable() {
										@Override public void run() {
											Toast.makeText(weakReferenceMainActivity.get(), "USB device detached", Toast.LENGTH_SHORT).show();
											deviceDetachedWhileBusy();
										}
									});
								}
							})).start();
						} else {
							// Another device went; the open one is still there.
							handlingDetachUsb = false;
						}
					} else {
						handlingDetachUsb = false;
					}
				}
			}
		};
		
		registerReceiver(usbAttachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		registerReceiver(usbDetachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
		
		// Finishes a detach that arrived while selectedObject was set. The flag is cleared first
		// so the tear-down runs once.
		if (state.usbDetached) {
			state.usbDetached = false;
			deviceDetachedWhileBusy();
		}
	}
	
	@Override
	protected void onPause() {
		state.visible = false;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Mirrors onResume. The fields are nulled so that the next onResume does not unregister
		// these receivers a second time.
		mtp.unregisterReceiver(weakReferenceMainActivity);
		if (usbAttachedReceiver != null) {
			unregisterReceiver(usbAttachedReceiver);
			usbAttachedReceiver = null;
		}
		
		if (usbDetachedReceiver != null) {
			unregisterReceiver(usbDetachedReceiver);
			usbDetachedReceiver = null;
		}
		
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		
		// These fields stay null until the menu exists. updateActionBar calls methods on them, so
		// it relies on this having run.
		actionImportAll = menu.findItem(R.id.action_import_all);
		actionImportSelected = menu.findItem(R.id.action_import_selected);
		actionImportAndDeleteAll = menu.findItem(R.id.action_import_and_delete_all);
		actionImportAndDeleteSelected = menu.findItem(R.id.action_import_and_delete_selected);
		actionClearSelection = menu.findItem(R.id.action_clear_selection);
		actionSelectAll = menu.findItem(R.id.action_select_all);
		actionCrashLog = menu.findItem(R.id.action_crash_log);
		actionFolderLocation = menu.findItem(R.id.action_folder_location);
		
		updateActionBar();
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any id not handled here falls through to the superclass.
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				back();
				break;
			case R.id.action_settings:
				showSettings();
				break;
			case R.id.action_refresh:
				refreshList();
				break;
			case R.id.action_import_all:
				importObject(REQUEST_CODE_IMPORT_ALL);
				break;
			case R.id.action_import_selected:
				importObject(REQUEST_CODE_IMPORT_SELECTED);
				break;
			case R.id.action_import_and_delete_all:
				importObject(REQUEST_CODE_IMPORT_AND_DELETE_ALL);
				break;
			case R.id.action_import_and_delete_selected:
				importObject(REQUEST_CODE_IMPORT_AND_DELETE_SELECTED);
				break;
			case R.id.action_select_all:
				selectAll();
				break;
			case R.id.action_clear_selection:
				clearSelection();
				break;
			case R.id.action_crash_log:
				showCrashLog();
				break;
			case R.id.action_folder_location:
				folderLocation();
				break;
			default:
				ret = false;
		}
		
		return ret || super.onOptionsItemSelected(item);
	}

	/**
	 * Override method onBackPressed
	 */
	@Override
	public void onBackPressed() {
		// Inside a device, Back goes up one level instead of leaving. At device depth the activity
		// handles Back as usual.
		if (state.explorerDepth > ApplicationState.EXPLORER_DEPTH_DEVICE) {
			back();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode,	String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_IMPORT_ALL:
			case REQUEST_CODE_IMPORT_SELECTED:
			case REQUEST_CODE_IMPORT_AND_DELETE_ALL:
			case REQUEST_CODE_IMPORT_AND_DELETE_SELECTED: {
				// An empty result array or a denial drops the import without notice. The retry
				// runs on a new thread because importObject can reach doImportObjects, which
				// builds the ImportManager off the UI thread.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					(new Thread(new Runnable() {
						@Override public void run() {
							importObject(requestCode);
						}
					})).start();
				}
				break;
			}
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent resultData) {
		switch (requestCode) {
			case REQUEST_CODE_SD_CARD_FOLDER:
				// A cancelled picker does nothing; lastRequestCode stays as importObject left it.
				if (resultCode == Activity.RESULT_OK) {
					(new Thread(new Runnable() {
						@Override public void run() {
							Uri uri = resultData.getData();
							state.sdCardDir = DocumentFile.fromTreeUri(MainActivity.this, uri);
							// A choice that is not a folder is neither kept nor saved. sdCardDir
							// goes back to null, so the next import opens the picker again.
							if (state.sdCardDir.isDirectory()) {
								SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
								SharedPreferences.Editor editor = shared.edit();
								editor.putString("external_storage_uri", uri.toString());
								// commit() writes synchronously, which is acceptable on this
								// worker thread, so the URI is stored before the import resumes.
								editor.commit();
								
								// Resumes the import that opened the picker, using the code saved
								// in importObject.
								MainActivity.this.importObject(state.lastRequestCode);
								
							} else {
								state.sdCardDir = null;
								runOnUiThread(new Runnable() {
									@Override public void run() {
										Toast.makeText(MainActivity.this, "Location must be a folder.", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					})).start();
				}
		}
	}

	/*
	 * refreshList default
	 */
	private void refreshList() {
		// Defaults to reload true, which the refresh action and back() use, so objects are
		// enumerated again. refreshList(false) keeps a cached list.
		refreshList(true);
	}
	private void refreshList(boolean reload) {
		if (state.explorerDepth == ApplicationState.EXPLORER_DEPTH_DEVICE) {
			refreshDeviceList();
		} else {
			refreshObjectList(reload);
		}
	}
	
	private void back() {
		// Clamped at EXPLORER_DEPTH_DEVICE, so repeated backs stay on the device list.
		state.explorerDepth--;
		if (state.explorerDepth < ApplicationState.EXPLORER_DEPTH_DEVICE) {
			state.explorerDepth = ApplicationState.EXPLORER_DEPTH_DEVICE;
		}
		
		updateActionBar();
		refreshList();
		
		// Thumbnail loading stops once the object list is left.
		if (state.explorerDepth == ApplicationState.EXPLORER_DEPTH_DEVICE) {
			stopThumbnailUpdate();
		}
	}
	
	private void stopThumbnailUpdate() {
		if (state.thumbnailUpdater != null) {
			state.thumbnailUpdater.cancel();
			state.thumbnailUpdater = null;
		}
	}

	private void startThumbnailUpdate() {
		stopThumbnailUpdate();

		// The updater gets the list being bound now. Each rebind replaces it through
		// startThumbnailUpdate.
		state.thumbnailUpdater = new ThumbnailUpdater(weakReferenceMainActivity, state.objectList);
		(new Thread(state.thumbnailUpdater)).start();
	}

	private void refreshDeviceList() {
		// With no object list, updateActionBar shows no count and importObject does nothing.
		state.objectList = null;
		
		runOnUiThread(new Runnable() {
			@Override public void run() {
				showEnumeratingDialog();
				
				(new Thread() {
					@Override public void run() {
						// The views are looked up here but only touched inside the UI-thread block
						// below. mtp.getDeviceList() is the work kept off the UI thread.
						final ListView        listview            = findViewById(R.id.object_list);
						final TextView        emptyListText       = findViewById(R.id.list_empty);
						final UsbDeviceArrayAdapter adapter       = new UsbDeviceArrayAdapter(weakReferenceMainActivity.get(), android.R.layout.simple_list_item_1, mtp.getDeviceList());

						runOnUiThread(new Runnable() {
							@Override public void run() {
								emptyListText.setText("Plugin camera.");
								listview.setEmptyView(emptyListText);
								
								dismissDialog(DIALOG_TAG_ENUMERATING_OBJECTS);

								listview.setAdapter(adapter);
								
								listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										// The row's item id from UsbDeviceArrayAdapter goes to
										// openDevice. Its callback moves to object depth, loads
										// objects with reload true, then updates the title and
										// menu.
										mtp.openDevice((int)id, new Runnable() {
											@Override public void run() {
												state.explorerDepth++;
												refreshObjectList();
												updateActionBar();
											}
										});
									}
								});
							}
						});
					}
				}).start();
			}
		});
	}
	
	private void refreshObjectList() {
		refreshObjectList(true);
	}
	private void refreshObjectList(final boolean reload) {
		if (reload) {
			// With reload, the cached list is dropped first, so both the dialog check and the
			// worker below enumerate again.
			state.objectList = null;
		}
		
		runOnUiThread(new Runnable() {
			@Override public void run() {
				// Without reload, a surviving list is reused and no dialog appears. A null list
				// still leads to a fresh enumeration.
				if (reload || state.objectList == null) {
					showEnumeratingDialog();
				}
				
				// Given to the adapter, so changing a row's selection refreshes the selected count
				// in the title and the enabled state of the selection actions.
				final Runnable onSelectionChanged = new Runnable() {
					@Override public void run() {
						updateActionBar();
					}
				};
				
				(new Thread() {
					@Override public void run() {
						if (reload || state.objectList == null) {
							// Blocking MTP enumeration, kept off the UI thread.
							state.objectList = mtp.getObjectInfoList();
						}
						
						final ListView        listview            = findViewById(R.id.object_list);
						final ObjectArrayAdapter adapter          = new ObjectArrayAdapter(weakReferenceMainActivity.get(), android.R.layout.simple_list_item_1, state.objectList, onSelectionChanged);
						final TextView        emptyListText       = findViewById(R.id.list_empty);

						runOnUiThread(new Runnable() {
							@Override public void run() {
								emptyListText.setText("No files available.");

								listview.setEmptyView(emptyListText);
								
								dismissDialog(DIALOG_TAG_ENUMERATING_OBJECTS);
								
								listview.setAdapter(adapter);
								
								// Restarted for each new adapter. startThumbnailUpdate() cancels
								// the previous updater first.
								startThumbnailUpdate();
								
								// The title shows the loaded list's count instead of "Media List";
								// the menu is asked for again, as a re-created activity has none yet.
								supportInvalidateOptionsMenu();
							}
						});
					}
				}).start();
			}
		});
	}
	
	private void showEnumeratingDialog() {
		// Not shown while paused. An existing fragment with this tag is left alone, so the dialog
		// never appears twice.
		if (state.visible && weakReferenceMainActivity.get().getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_ENUMERATING_OBJECTS) == null) {
			EnumerateObjectsDialog dialog = new EnumerateObjectsDialog();
			dialog.show(weakReferenceMainActivity.get().getSupportFragmentManager(), DIALOG_TAG_ENUMERATING_OBJECTS);
		}
	}
	private boolean dismissDialog(String tag) {
		return dismissDialog(tag, false);
	}
	/**
	 * Returns true whenever a fragment with the tag exists, even if its dismissal is deferred.
	 * False means no such dialog exists, and import completion then skips its toast.
	 */
	private boolean dismissDialog(final String  tag, final boolean skipDetached) {
		boolean ret = false;
		FragmentManager    fragmentManager    = weakReferenceMainActivity.get().getSupportFragmentManager();
		DialogFragment         dialogFragment         = (DialogFragment) fragmentManager.findFragmentByTag(tag);
		if (dialogFragment != null) {
			if (!dialogFragment.isDetached() || skipDetached) {
				dialogFragment.dismiss();
			} else {
				// Retry shortly, this time dismissing even while detached
				(new Thread(new Runnable() {
					@Override public void run() {
						try { Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
						runOnUiThread(new Runnable() {
							@Override public void run() {
								dismissDialog(tag, true);
							}
						});
					}
				})).start();
			}
			ret = true;
		}
		
		return ret;
	}
	
	private void updateActionBar() {
		boolean enableBackButton;
		boolean showObjectMenuItems;
		boolean enableObjectSelectedMenuItems;
		
		// At device depth all object actions are hidden. At object depth they are shown, and the
		// selection-only actions are enabled when any object is selected.
		if (state.explorerDepth == ApplicationState.EXPLORER_DEPTH_DEVICE) {
			getSupportActionBar().setTitle("Device List");
			enableBackButton = false;
			showObjectMenuItems = false;
			enableObjectSelectedMenuItems = false;

		} else {
			if (state.objectList == null) {
				getSupportActionBar().setTitle("Media List");
			} else {
				// Selected over total; for example, 3 selected of 40 objects gives "3/40".
				getSupportActionBar().setTitle(
					mtp.getSelectObjectCount() +
					"/" +
					state.objectList.size()
				);
			}
			
			enableBackButton = true;
			showObjectMenuItems = true;
			enableObjectSelectedMenuItems = mtp.hasSelectedObject();
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(enableBackButton);
		
		actionImportAll.setVisible(showObjectMenuItems);

		actionClearSelection.setVisible(showObjectMenuItems);
		actionClearSelection.setEnabled(enableObjectSelectedMenuItems);

		actionSelectAll.setVisible(showObjectMenuItems);
		
		actionImportSelected.setVisible(showObjectMenuItems);
		actionImportSelected.setEnabled(enableObjectSelectedMenuItems);
		
		actionImportAndDeleteAll.setVisible(showObjectMenuItems);

		actionImportAndDeleteSelected.setVisible(showObjectMenuItems);
		actionImportAndDeleteSelected.setEnabled(enableObjectSelectedMenuItems);

		actionFolderLocation.setVisible(showObjectMenuItems);

		// The crash log action is hidden at every depth.
		actionCrashLog.setVisible(false);
	}

	private void importObject(int requestCode) {
		switch (requestCode) {
			case REQUEST_CODE_IMPORT_ALL:
				importObject(requestCode, false, false);
				break;
			case REQUEST_CODE_IMPORT_SELECTED:
				importObject(requestCode, true, false);
				break;
			case REQUEST_CODE_IMPORT_AND_DELETE_ALL:
				importObject(requestCode, false, true);
				break;
			case REQUEST_CODE_IMPORT_AND_DELETE_SELECTED:
				importObject(requestCode, true, true);
				break;
		}
	}

	private void importObject(int requestCode, final boolean markedOnly, final boolean deleteAfterImport) {
		// An unloaded or empty list makes every import action do nothing.
		if (state.objectList != null && !state.objectList.isEmpty()) {
			// Reset to 0, which importObject(int) matches to no case. Only the folder-picker
			// branch below leaves a code for onActivityResult to resume.
			state.lastRequestCode = 0;
			
			// Both SD card settings need a writable folder picked through the document tree
			// picker. The request code is kept so onActivityResult can resume this import.
			if ((storageDevice().equals(StorageDevice.External) || storageDevice().equals(StorageDevice.ExternalNoSubFolders)) && (state.sdCardDir == null || !state.sdCardDir.exists() || !state.sdCardDir.canWrite())) {
				state.lastRequestCode = requestCode;
				startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_SD_CARD_FOLDER);
				
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					doImportObjects(markedOnly, deleteAfterImport);
				} else {
					String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
					requestPermissions(permissions, requestCode);
				}
			} else {
				doImportObjects(markedOnly, deleteAfterImport);
			}
		}
	}

	private void doImportObjects(final boolean markedOnly, final boolean deleteAfterImport) {
		doImportObjects(markedOnly, deleteAfterImport, true);
	}

	/**
	 * Runs on whichever thread called it, the UI thread from the menu or a worker after a
	 * permission or picker result, so all UI work is posted. With delete and showDialog both set,
	 * the user confirms first, and Yes re-enters with showDialog false.
	 */
	private void doImportObjects(final boolean markedOnly, final boolean deleteAfterImport, final boolean showDialog) {
		if (deleteAfterImport && showDialog) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					(new AlertDialog.Builder(MainActivity.this))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Confirm Delete")
						.setMessage("Are you sure you want delete the files after import?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								doImportObjects(markedOnly, deleteAfterImport, false);
							}
						})
						.setNegativeButton("No", null)
						.show();
				}
			});
		} else {
			// Built from the current list, limited to selected objects when markedOnly is set. A
			// count of zero discards it, and nothing is shown.
			state.importManager = new ImportManager(this, mtp.getMtpDevice(), mtp.getDeviceIdentifier(), state.objectList, markedOnly);

			if (state.importManager.getObjectCount() == 0) {
				state.importManager = null;
			} else {
				state.importManager.setDeleteAfterImport(deleteAfterImport);
				state.importManager.setStorageDevice(storageDevice());

				runOnUiThread(new Runnable() {
					@Override public void run() {
						FragmentManager    fragmentManager   = weakReferenceMainActivity.get().getSupportFragmentManager();
						// A progress fragment that still exists under this tag is reused rather
						// than shown again.
						DialogFragment     dialogFragment    = (DialogFragment)fragmentManager.findFragmentByTag(DIALOG_TAG_IMPORTING_OBJECTS);
						if (dialogFragment == null) {
							ImportingProgressDialog d = new ImportingProgressDialog();
							d.show(weakReferenceMainActivity.get().getSupportFragmentManager(), DIALOG_TAG_IMPORTING_OBJECTS);
						}
						
						// The callbacks are attached before the import thread starts, so
						// completion, cancel and overwrite prompts reach this activity.
						updateImportManager();
						
						(new Thread(new Runnable() {
							@Override public void run() {
								state.importManager.importObjectList();
							}
						})).start();
					}
				});

			}
		}
	}

	/**
	 * Called from onCreate and before each import. It attaches the fragment manager, tag and
	 * callbacks to the current ImportManager, so an import begun under an earlier activity
	 * instance reports to this one.
	 */
	private void updateImportManager() {
		if (state.importManager != null) {
			state.importManager.setFragmentManager(weakReferenceMainActivity.get().getSupportFragmentManager());
			state.importManager.setFragmentTag(DIALOG_TAG_IMPORTING_OBJECTS);
			
			state.importManager.setOnComplete(new Runnable() {
				@Override public void run() {
					runOnUiThread(new Runnable() {
						@Override public void run() {
							// After a delete import the list is rebound through
							// refreshList(false), which keeps state.objectList when it is set.
							if (state.importManager.getDeleteAfterImport()) {
								refreshList(false);
							}
							
							state.importManager = null;
							
							// The toast appears only if the importing dialog was still present.
							if (dismissDialog(DIALOG_TAG_IMPORTING_OBJECTS)) {
								Toast.makeText(weakReferenceMainActivity.get(), "Import complete", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			
			// Used both by the import's progress dialog and by the Cancel button of the overwrite
			// prompt.
			final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					if (state.importManager != null) {
						state.importManager.cancel();
						state.importManager = null;
					}
					Toast.makeText(weakReferenceMainActivity.get(), "Import cancelled", Toast.LENGTH_SHORT).show();
				}
			};
			state.importManager.setOnCancel(onCancel);
			
			// Runs on the import thread when imported files with the same names already exist. It
			// posts the prompt and blocks that thread until the prompt is dismissed.
			state.importManager.setOnCheckOverwrite(new Runnable() {
				public void run() {
					final Runnable showDialog = new Runnable() {
						@Override public void run() {
							// Orientation is locked while the prompt is up. The import thread
							// restores sensor orientation once it wakes.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

							// The runnable itself is the monitor the import thread waits on, and
							// the dismiss listener below notifies it.
							final Runnable dismissLock = this;
							
							alertDialog = (new AlertDialog.Builder(weakReferenceMainActivity.get()))
								.setTitle("Replace or Skip Files")
								.setMessage("Files with the same name have already been imported for this device")
								.setPositiveButton("Replace files", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										state.importManager.setFileCopyConflictResolution(FileCopyConflictResolution.Overwrite);
										// The callback is removed once the user answers;
										// ImportManager keeps the chosen resolution.
										state.importManager.setOnCheckOverwrite(null);
										dialog.dismiss();
									}
								})
								.setNegativeButton("Skip files", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										state.importManager.setFileCopyConflictResolution(FileCopyConflictResolution.Skip);
										state.importManager.setOnCheckOverwrite(null);
										dialog.dismiss();
									}
								})
								.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										state.importManager.setOnCheckOverwrite(null);
										// Cancels the import's progress dialog. Its listener is
										// set here too, as ImportManager sets it only after the
										// first object.
										progress = (ProgressDialog) ((DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_IMPORTING_OBJECTS)).getDialog();
										progress.setOnCancelListener(onCancel);
										progress.cancel();
										dialog.dismiss();
									}
								})
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// Every dismissal wakes the waiting import thread, whether
										// from a button, Back, or the alertDialog.dismiss() in
										// deviceDetachedWhileBusy.
										synchronized (dismissLock) {
											dismissLock.notify();
										}
									}
								})
								.show();
						}
					};
					
					// Block the import thread until the user has answered the dialog
					synchronized(showDialog) {
						runOnUiThread(showDialog);
						
						try {
							showDialog.wait();
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	private void clearSelection() {
		// The selection is changed through SelectionManager on the shared list, then the title
		// count and menu are refreshed.
		SelectionManager.clearSelection(state.objectList);
		updateActionBar();
	}

	private void selectAll() {
		SelectionManager.selectAll(state.objectList);
		updateActionBar();
	}
	
	private void showCrashLog() {
		Intent intent = new Intent(this, CrashLogActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Tears down on the UI thread: closes the device, resets the depth, cancels import and
	 * thumbnails, and closes the dialogs. A back() posted afterwards redraws the device list and
	 * ends the detach handling.
	 */
	private void deviceDetachedWhileBusy() {
		(new Thread(new Runnable() {
			@Override public void run() {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						mtp.closeDevice();
						// Set straight to device depth; back() below then clamps and stays there
						// while it redraws the device list.
						state.explorerDepth = ApplicationState.EXPLORER_DEPTH_DEVICE;
						if (state.importManager != null) {
							state.importManager.cancel();
							state.importManager = null;
						}

						if (state.thumbnailUpdater != null) {
							state.thumbnailUpdater.cancel();
							state.thumbnailUpdater = null;
						}

						state.selectedObject = null;
						
						dismissDialog(DIALOG_TAG_ENUMERATING_OBJECTS);
						dismissDialog(DIALOG_TAG_IMPORTING_OBJECTS);
						if (alertDialog != null) {
							alertDialog.dismiss();
						}

						(new Thread(new Runnable() {
							@Override public void run() {
								runOnUiThread(new Runnable() {
									@Override public void run() {
										back();
										handlingDetachUsb = false;
									}
								});
							}
						})).start();
					}
				});
			}
		})).start();
	}
	
	private void showSettings() {
		Intent settingsIntent    = new Intent(this, SettingsActivity.class);
		
		PendingIntent pendingIntent = TaskStackBuilder
			.create(this)
			.addNextIntentWithParentStack(settingsIntent)
			.getPendingIntent(
				0,
				PendingIntent.FLAG_UPDATE_CURRENT
			);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(pendingIntent);
		
		startActivity(settingsIntent);
	}
	
	/**
	 * Looked up from ImportManager on every call, so a changed setting applies to the next import.
	 */
	private StorageDevice storageDevice() {
		return ImportManager.storageDevice(this);
	}
	
	/**
	 * Shows the folder that imports from the open device are written to under the current storage
	 * setting.
	 */
	private void folderLocation() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				(new AlertDialog.Builder(MainActivity.this))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Folder Location")
					.setMessage(ImportManager.folderLocation(mtp.getDeviceIdentifier(), storageDevice(), MainActivity.this).getAbsolutePath())
					.setPositiveButton("OK", null)
					.show();
			}
		});
	}
}
