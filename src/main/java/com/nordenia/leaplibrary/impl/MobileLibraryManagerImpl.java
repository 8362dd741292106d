/*
 * Coordinates a library made of pluggable modules and is itself one of them. startup() copies
 * configuration into static fields and the "Session" preferences, resets stored data on a version
 * change, then starts every registered module on a background thread. It reports to the caller's
 * delegate once every module has answered. Activity start and stop calls keep a count of visible
 * activities that decides when the app is in the background. Leaving the background arms a wake-up
 * alarm whose broadcast can later make the next return to the foreground call the lock listener.
 * Service getters throw until startupFlag is set, which happens only after all modules succeed and
 * the profile loads.
 */
package com.nordenia.leaplibrary.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nordenia.leaplibrary.api.AccountAnonymousService;
import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.AccountNamedService;
import com.nordenia.leaplibrary.api.AppSpecificAnonymousService;
import com.nordenia.leaplibrary.api.AppSpecificNamedService;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.SystemWideAnonymousService;
import com.nordenia.leaplibrary.api.SystemWideNamedService;
import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.impl.dao.LogDAO;
import com.nordenia.leaplibrary.impl.dao.LogDAOImp;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
* <b>
* Module Commons
* </b>
*/
public class MobileLibraryManagerImpl implements MobileLibraryManager, Module {
	private static String TAG = "@@@" + MobileLibraryManagerImpl.class.getSimpleName();
	/**
	 * Set only by the lock-screen receiver to the background state at the moment the alarm fires.
	 * It is cleared when the EnteredForeground handler calls lockApp, so each alarm causes at most
	 * one lock.
	 */
	private static boolean isInBackground = false;
	private static long sessionTime = 0;
	/**
	 * Counts activities started but not yet stopped, so trackActivityStart and trackActivityStop
	 * must be called in pairs for every activity. Zero means the app is in the background.
	 */
	private static int activitiesActives = 0;
	/**
	 * Starts true so that the very first activity start is treated as the app being opened.
	 */
	private static boolean inBackground = true;
	/**
	 * Set true on the first session start and never reset in this class. Later returns from the
	 * background broadcast EnteredForeground instead of SessionStart.
	 */
	private static boolean inSession = false;
	/**
	 * Action of the pending broadcast that trackActivityStart cancels on every activity start.
	 */
	private static String SOME_ACTION = "LockApp";
	private Context context;
	private AccountHandlingService accountHandlingService;
	private ProfileService profileService;
	private AppSpecificAnonymousServiceImpl appSpecificAnonymousService;
	private AppSpecificNamedService appSpecificNamedService;
	private AccountAnonymousService accountAnonymousService;
	private AccountNamedService accountNamedService;
	private SystemWideAnonymousService systemWideAnonymousService;
	private SystemWideNamedService systemWideNamedService;
	private UtilityService utilityService;
	/**
	 * Written by the startup, module-callback and shutdown threads and read by the service getters
	 * and the crash handler, hence volatile. The crash handler polls it to know when shutdown has
	 * finished.
	 */
	private volatile boolean startupFlag;
	/**
	 * These statics are filled from the startup properties and also saved to the "Session"
	 * preferences. The getters reload them from there when the static value is null.
	 */
	private static String applicationCode;
	private static String applicationVersion;
	private static String urlLeapCentral;
	/** Indica qué idioma está siendo utilizado */
	private static String language;
	/**
	 * Called only on EnteredForeground after the lock-screen alarm has fired while the app was
	 * still in the background.
	 */
	private TimeOutListener timeoutListener;
	/**
	 * Start timestamp of the startup thread, used to print how long a successful startup took.
	 */
	private long ini;
	/**
	 * Despite the name, this holds milliseconds, because both sources are multiplied by 1000 and
	 * it is added to System.currentTimeMillis(). For example, a "timeoutinseconds" property of 300
	 * gives 300000.
	 */
	private long timeoutInSeconds;
	/**
	 * Notified first when a PoisonPill event arrives, before local profile data is changed.
	 */
	private PoisonPillDelegate poisonPillDelegate;

	/**
	 * Implemented by the app to lock its UI after the background timeout has elapsed.
	 */
	public interface TimeOutListener{
        public void lockApp();
    }

	public void setTimeoutListener(TimeOutListener timeoutListener) {
		this.timeoutListener = timeoutListener;
	}

	/**
	 * Calls handleEvent on each registered module directly, in registration order, on the caller's
	 * thread, rather than going through eventManager. The size is read once, so modules added
	 * during the loop are not reached.
	 */
	private void broadcastEvent(String eventId, Object eventParam) {
		for (int i = 0, t = modules.size(); i < t; i++) {
			Module module = modules.get(i);
			module.handleEvent(eventId, eventParam);
		}
	}

    public void trackActivityStart(Activity activity) {
		// activity is dereferenced here before the null check below.
		Logger.log(0,this,"trackActivityStart() "+activity.getClass().getName());
		if (this.context == null)
			this.context = activity.getApplicationContext();
		// Previous screen state, sampled before updating. A new session starts only if the screen
		// was on at the last check and is still on now.
		boolean isScreenOnOld = isScreenOn;
		// Actualiza el estado de la pantalla
		if (activity != null) {
			PowerManager pw = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			isScreenOn = pw.isScreenOn();
		}

		activitiesActives++;
		// inBackground is true only if the previous stop brought the count to zero, or if this is
		// the first start.
		boolean startASession = inBackground; // If the flag in background is active means that the app is been opened after to be closed
		inBackground = false;

		Intent intent = new Intent(SOME_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		// Cancels any pending broadcast built from the same action, request code 0 and a matching
		// intent.
		alarmManager.cancel(pendingIntent);

		// Example: the first activity of the process starts with the screen on. startASession is
		// true, inSession is false, and both screen samples are true, so SessionStart is broadcast
		// with the current time. A later return from the background only broadcasts
		// EnteredForeground.
		if (startASession && !inSession && isScreenOn && isScreenOnOld) {
			inSession = true;
			sessionTime = System.currentTimeMillis();
			broadcastEvent("SessionStart", sessionTime);
		} else if (startASession) {
			broadcastEvent("EnteredForeground", null);
		}
	}

    /**
     * Counterpart of trackActivityStart. When the last visible activity stops, it broadcasts
     * EnteredBackground and schedules the lock-screen alarm.
     */
    public void trackActivityStop(Activity activity) {
		Logger.log(0,this,"trackActivityStop() " + activity.getClass().getName());
		if (this.context == null)
			this.context = activity.getApplicationContext();
		// Actualiza el estado de la pantalla
		if (activity != null) {
			PowerManager pw = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			isScreenOn = pw.isScreenOn();
		}

        activitiesActives--;
        // Being in the background is derived only from the counter reaching zero.
        inBackground = activitiesActives == 0;

        if (inBackground && activity != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference is read in seconds. The default of -1 becomes -1000 after scaling,
			// which fails the positive check, so the timeout from startup stays in effect.
			long time = preferences.getLong("rememberMeQuantityTime", -1);

			time *= 1000;
			broadcastEvent("EnteredBackground", null);
			// A positive preference overrides the startup timeout and remains in effect for later
			// background entries.
			if (time > 0)
				timeoutInSeconds = time;

			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent("startLockScreen"), 0);
			AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			// Schedules a wake-up "startLockScreen" broadcast at now plus the timeout, which the
			// receiver registered in startup handles. An equal PendingIntent replaces any earlier
			// alarm set this way.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeoutInSeconds, pendingIntent);
		}
	}

    /**
     * Indica si se encuentra en segundo plano
     * segun el timeout configurados
     */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		// When the alarm fires, it records whether the app is still in the background. If the app
		// is back in the foreground by then, the flag becomes false and no lock follows.
		@Override
		public void onReceive(Context context, Intent intent) {
			registered = false;
			isInBackground = inBackground;
		}
	};

	private boolean registered = false;

	/** implements Module */
	@Override
	public Module getModule() {
		return this;
	}

	/** Modulos registrados */
	private List<Module> modules = new ArrayList<Module>();

	/**
	 * Executes queries across the shared modules list that registerModule fills.
	 */
	private QueryManager queryManager = new QueryManager(modules);
	
	/**
	 * Executes events across the same shared modules list.
	 */
	private EventManager eventManager = new EventManager(modules);
	
	/**
	 * Indica si la aplicacion está en estado o modo
	 * de conciliacion. Esto es determinado cuando se hace un
	 * startup(...) y se encuentra que la variable de preferencias
	 * 'currentVersion' tiene un valor menor a 3600
	 */
	private boolean inConciliationMode = false;

	/** Indica el estado de la pantalla si se encuentra encendida o no */
	private boolean isScreenOn = true;

	/**
	 * registerModule
	 * @see com.nordenia.leaplibrary.api.MobileLibraryManager#registerModule(com.nordenia.leaplibrary.api.Module)
	 */
	public void registerModule(Module module) {
		// Stores the object returned by getModule(), not the argument itself. Registering the same
		// module again, as judged by equals, is ignored.
		if (!modules.contains(module.getModule())) {
			modules.add(module.getModule());
		}
	}
	
	/** implements MobileLibraryManager */
	@Override
	public	 void startup(final Context applicationContext,final Hashtable<String, String> properties,final JSONRPCClient jsonRPCMock, final MobileLibraryManagerDelegate delegate) {
		// Returns at once. All work runs on a new thread, and the outcome reaches the caller only
		// through the delegate callbacks.
		Logger.log(0,this,"startup()");
		// The manager registers itself, so its own module startup and handleEvent take part like
		// any other module.
		modules.add(this);
		new Thread("startup") {
			@Override
			public void run() {
				Log.d(TAG, "Starting up...");
				ini = System.currentTimeMillis();
				ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
				try {
					// inicia el contexto
					context = applicationContext;
					// Registered before any background timeout can be armed by this startup, so
					// the alarm broadcast has a receiver.
					context.registerReceiver(receiver, new IntentFilter("startLockScreen"));
					// A missing or non-numeric value makes Long.valueOf throw, which the outer
					// catch reports as startup failure 360.
					timeoutInSeconds = Long.valueOf(properties.get("timeoutinseconds")) * 1000;
					// inicia la applicationCode
					applicationCode = properties.get("applicationcode");
					// inicia la $urlLeapCentral
					urlLeapCentral = properties.get("urlleapcentral");

					// inicia la $applicationVersion
					applicationVersion = properties.get("applicationversion");

					// inicia el idioma
					language = properties.get("language");

					// From here on, language is never null.
					if(language == null)
                        language = "";

					// inicia el tamaño de la cola para el log
					String logQSize = properties.get("maxLogQueueSize");
					if(logQSize == null)
						logQSize = "-1";
					int  logQueueSize = Integer.parseInt(logQSize);
					// A missing value or -1 selects the default of 20. Any other number is used as
					// given, and a non-numeric value aborts startup through the outer catch.
					if (logQueueSize != -1) {
						Logger.setMaxLogQueveSize(logQueueSize);
					}else{
						Logger.setMaxLogQueveSize(20);
					}

					// inicia el tamaño del batch para enviar el log
					String batchSize = properties.get("maxlogbatchsize");
					if(batchSize == null)
						batchSize = "-1";
					int  logBatchSize = Integer.parseInt(batchSize);
					// Same rule as the queue size, with a default of 50.
					if (logBatchSize != -1) {
						Logger.setMaxLogBatchSize(logBatchSize);
					}else{
						Logger.setMaxLogBatchSize(50);
					}

					// inicia el modo de depuracion de las comunicaciones
					boolean commDebug = false;
					if (properties.get("communicationsDebug") != null)
						commDebug = Boolean.parseBoolean(properties.get("communicationsDebug"));
						
					// Saved so the getters can recover these values when the static fields are
					// null.
					SharedPreferences preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("applicationCode", applicationCode);
					editor.putString("applicationVersion", applicationVersion);
					editor.putString("urlLeapCentral", urlLeapCentral);
					editor.putString("language", language);
					editor.apply();

					DeviceConnection.setContext(context);

					// instancia el dao que usará actualizar
					LogDAO logDAO = new LogDAOImp();
					ProfileDAO profileDAO = new ProfileDAOImp();

					// actualiza la data
					int cv = Integer.parseInt(preferences.getString("currentVersion", "-1"));
					if (3600 > cv) {
						setInConciliationMode((cv > -1));

						editor = preferences.edit();
						editor.putString("currentVersion", "3600");
						editor.putString("currentSubscriber", "");
						editor.putString("currentAccount", "");
						editor.putString("devicePassword", "");
						editor.apply();

						// The log and profile tables are dropped and recreated, so all stored
						// profiles are discarded together with the cleared subscriber, account and
						// password preferences.
						logDAO.drop();
						logDAO.create();
						profileDAO.drop();
						profileDAO.create();
					}

					Log.d(TAG, "Version checked...");
                                        
					// The proxy from the communication hub is injected into every module below
					// under the key "proxy".
					Proxy proxy = CommunicationHubSync
							.create(commDebug, applicationCode, urlLeapCentral, jsonRPCMock)
							.getProxy();
					// Copied in full before any module is started, because a module may answer
					// synchronously inside its startup call and must already be on the list to be
					// removed.
					final List<Module> modulesOnStartup = new ArrayList<Module>();
                                        
					for (int i = 0, t = modules.size(); i < t; i++) {
						modulesOnStartup.add(modules.get(i));
					}
					final List<Module> modulesFailed = new ArrayList<Module>();
                                        
					ModuleManagerDelegate moduleManagerDelegate = new ModuleManagerDelegate() {
						@Override
						public void startupSuccessful(Module module) {
							Log.d(TAG, "startupSuccessful...");
							Logger.log(0,this,"startupSuccessful(module:\"" + module + "\")");
							modulesOnStartup.remove(module);
							// The outcome is decided only when the last outstanding module
							// answers. The result is success only if none of them failed.
							if (modulesOnStartup.isEmpty()) {
								if (modulesFailed.isEmpty()) {
									// Set before loadProfile because getProfileService throws
									// while this flag is false.
									startupFlag = true;
									try {
										((ProfileServiceImpl)getProfileService()).loadProfile();

										// A logged-in user stays logged in only if the current
										// profile has rememberPin set.
										if (getProfileService().isLogged() && !getProfileService().getCurrentProfile().rememberPin)
											((ProfileServiceImpl)getProfileService()).setLogged(false);
									} catch (LeapException leapException) {
										Log.e(TAG, "loadProfile fail " + leapException.exception);
										Logger.log(1,this,leapException.description);
										startupFlag = false;
										// Code 367 is passed on unchanged. Every other failure
										// while loading the profile is reported as 360.
										if (leapException.code == 367) {
											LeapError leapError = new LeapError(367, "LeapMobileLibrary", leapException);
											try {
												delegate.startupFailed(base.processError(leapError));
											} catch (Exception e) {
												Logger.log(1,this,e.toString());
											}
										} else {
											LeapError leapError = new LeapError(360, "LeapMobileLibrary", leapException);
											try {
												delegate.startupFailed(base.processError(leapError));
											} catch (Exception e) {
												Logger.log(1,this,e.toString());
											}
										}
										// Returning skips the success report. The flag was reset
										// so the service getters keep rejecting calls.
										return;
									} catch (Exception e) {
										Log.e(TAG, "loadProfile fail "+e.getMessage());
										Logger.log(1,this,e.toString());
										startupFlag = false;										
										LeapError leapError = new LeapError(360, "LeapMobileLibrary", e);
										try {
											delegate.startupFailed(base.processError(leapError));
										} catch (Exception e1) {
											Logger.log(1,this,e1.toString());
										}
										return;
									}
									try {
										delegate.startupSuccessful();
										long fin = System.currentTimeMillis() - ini;
										System.out.println(fin);
									} catch (Exception e) {
										Logger.log(1,this,e.toString());
									}
								} else {
									// Reached when the last module to answer succeeded but an
									// earlier one had failed.
									Log.e(TAG, "Modules fail ");
									try {
										delegate.startupFailed(base.processError(360));
									} catch (Exception e) {
										Logger.log(1,this,e.toString());
									}
								}
							}
						}
                                                
						@Override
						public void startupFailed(Module module, LeapError error) {
							Log.d(TAG, "startupFailed...");
							modulesOnStartup.remove(module);
							// 318 is treated as non-critical. The module is neither counted as
							// failed nor checked for completion here, so it must still call
							// startupSuccessful, as this class's own module startup does when the
							// network is unreachable.
							if(error.code == 318){
								delegate.startupDetectedNonCriticalError(error);
							}else {
								Log.e(TAG, "startupFailed module " + module.toString() + error.description);
								modulesFailed.add(module);
								// Reports failure when the last outstanding module is the one
								// failing. If a success arrives last instead, the success handler
								// reports the failure.
								if (modulesOnStartup.isEmpty()) {
									try {
										Log.e(TAG, "startupFailed modules empty " + module.toString());
										delegate.startupFailed(base.processError(360));
									} catch (Exception e) {
										Logger.log(1, this, e.toString());
									}
								}
							}
						}
                                                
						@Override
						public void shutdownSuccessful(Module module) {
							// Shutdown callbacks are not used during startup.
							throw new UnsupportedOperationException();
						}
                                                
						@Override
						public void shutdownFailed(Module module, LeapError error) {
							throw new UnsupportedOperationException();
						}
					};
					Hashtable<String, Object> dependencies = new Hashtable<String, Object>();
					dependencies.put("proxy", proxy);
					for (int i = 0, t = modules.size(); i < t; i++) {
						Module module = modules.get(i);
						// Dependencies are injected before each module's startup, in registration
						// order.
						module.dependencyInjection(dependencies);
						module.startup(context, properties, jsonRPCMock, moduleManagerDelegate);
					}
					
					/**
					 * Definicion de un listener para excepciones no
					 * atrapadas durante el ciclo de vida de la
					 * aplicación. Este listener hace el shutdown de
					 * los modulos y la librería, notificando al delegate,
					 * y espera a que termine antes de salir.
					 */
					final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
					// Installed only after the module startups have been launched. On a crash it
					// starts shutdown and polls startupFlag once a second until the shutdown
					// thread clears it. If startup never succeeded, the flag is already false and
					// it does not wait. It then chains to the previous handler, or exits with
					// status 1 if there was none.
					Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread thread, Throwable ex) {
							Log.d(TAG, "@@@ uncaughtException! " + ex.getMessage());
							ex.printStackTrace();
							shutdown(delegate);
							while (startupFlag) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
									break;
								}
							}
							Log.d(TAG, "@@@ exiting!");
							if (previousHandler != null) {
								previousHandler.uncaughtException(thread, ex);
							} else {
								System.exit(1);
							}
						}
					});
				} catch (LeapException e) {
					Log.d(TAG, "LeapException 360" + e.getMessage());
					// Wraps the cause carried inside the LeapException. The generic catch below
					// wraps the exception itself.
					LeapError leapError = new LeapError(360, "LeapMobileLibrary", e.exception);
					try {
						delegate.startupFailed(base.processError(leapError));
					} catch (Exception e1) {
						Logger.log(1,this,e1.toString());
					}
				} catch (Exception e) {
					Log.d(TAG, "LeapException 360" + e.getMessage());
					Logger.log(1,this,e.toString());
					LeapError leapError = new LeapError(360, "LeapMobileLibrary", e);
					try {
						delegate.startupFailed(base.processError(leapError));
					} catch (Exception e1) {
						Logger.log(1,this,e1.toString());
					}
				}
			}
		}.start();
	}

	/** implements MobileLibraryManager */
	@Override
	public void shutdown(final MobileLibraryManagerDelegate delegate) {
		// Runs on its own thread, and the result arrives through the delegate. Any callback a
		// module makes on the delegate below throws UnsupportedOperationException. This class's
		// own module shutdown catches and logs it.
		Logger.log(0,this,"shutdown(delegate:\"" + delegate + "\")");
		new Thread("shutdown") {
			@Override
			public void run() {
				ModuleManagerDelegate moduleManagerDelegate = new ModuleManagerDelegate() {
					@Override
					public void startupSuccessful(Module module) {
						throw new UnsupportedOperationException();
					}
					@Override
					public void startupFailed(Module module, LeapError error) {
						throw new UnsupportedOperationException();
					}
					@Override
					public void shutdownSuccessful(Module module) {
						throw new UnsupportedOperationException();
					}
					@Override
					public void shutdownFailed(Module module, LeapError error) {
						throw new UnsupportedOperationException();
					}
				};
				for (int i = 0, t = modules.size(); i < t; i++) {
					Module module = modules.get(i);
					module.shutdown(moduleManagerDelegate);
				}

				try {
					// The parameter is the time in milliseconds since the session start or the
					// last Login. If neither has happened, sessionTime is 0 and the value equals
					// the current epoch time.
					executeEvent("Shutdown", System.currentTimeMillis() - sessionTime);
					// Cerrar la base de datos
					DataBaseHelper databaseHelper = DataBaseHelper.getInstance();
					// getInstance may return null, in which case there is no database to close.
					if(databaseHelper!=null)
						databaseHelper.close();
					
					try {
						// The flag is cleared here on success, and in the catch below on
						// failure, so the uncaught-exception handler stops waiting.
						startupFlag = false;
						delegate.shutdownSuccessful();
					} catch (Exception e) {
						Logger.log(1,this,e.toString());
					}
				} catch (Exception e) {
					// Cleared on failure as well, so the crash handler's wait loop always ends
					// once shutdown completes either way.
					startupFlag = false;
					Logger.log(1,this,e.toString());
					ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
					// Generic error code 0, with the caught exception attached for the delegate.
					LeapError leapError = serviceBase.processError(0);
					leapError.exception = e;
					try {
						delegate.shutdownFailed(leapError);
					} catch (Exception e1) {
						Logger.log(1,this,e1.toString());
					}
				}
			}
		}.start();
	}

	/** implements MobileLibraryManager */
	/**
	 * @throws LeapException 
	 * -InvalidOperationException Cuando el servicio no está inicializado</p>
	 */
	@Override
	public AccountHandlingService getAccountHandlingService() throws LeapException {
		// Every service getter follows this pattern: it throws error 360 until startup has fully
		// succeeded, then creates its service once and returns the same instance on later calls.
		if (!startupFlag) {
			ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
			throw base.processException(360);
		}
		if (accountHandlingService == null) {
			accountHandlingService = new AccountHandlingServiceImpl();
		}
		return accountHandlingService;
	}

	/** implements MobileLibraryManager */
	/**
	 * @throws LeapException 
	 * -InvalidOperationException Cuando el servicio no está inicializado</p>
	 */
	@Override
	public ProfileService getProfileService() throws LeapException {
		if (!startupFlag) {
			ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
			throw base.processException(360);
		}
		if (profileService == null) {
			profileService = new ProfileServiceImpl();
		}
		return profileService;
	}

	/** implements MobileLibraryManager */
	/**
	 * @throws LeapException 
	 * -InvalidOperationException Cuando el servicio no está inicializado</p>
	 */
	@Override
	public AppSpecificAnonymousService getAppSpecificAnonymousService() throws LeapException {
		if (!startupFlag) {
			ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
			throw base.processException(360);
		}
		// Declared with the concrete implementation type, unlike the other service fields.
		if (appSpecificAnonymousService == null) {
			appSpecificAnonymousService = new AppSpecificAnonymousServiceImpl();
		}
		return appSpecificAnonymousService;
	}

	/** implements MobileLibraryManager */
	/**
	 * @throws LeapException 
	 * -InvalidOperationException Cuando el servicio no está inicializado</p>
	 */
	@Override
	public AppSpecificNamedService getAppSpecifNamedService() throws LeapException {
		if (!startupFlag) {
			ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
			throw base.processException(360);
		}
		if (appSpecificNamedService == null) {
			appSpecificNamedService = new AppSpecificNamedServiceImpl();
		}
		return appSpecificNamedService;
	}

	/** implements MobileLibraryManager */
	/**
	 * @throws LeapException 
	 * -InvalidOperationException Cuando el servicio no está inicializado</p>
	 */
	@Override
	public AccountAnonymousService getAccountAnonymousService() throws LeapException {
		if (!startupFlag) {
			ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
			throw base.processException(360);
		}
		if (accountAnonymousService == null) {
			accountAnonymousService = new AccountAnonymousServiceImpl();
		}
		return accountAnonymousService;
	}

	/** implements MobileLibraryManager */
	/**
	 * @throws LeapException 
	 * -InvalidOperationException Cuando el servicio no está inicializado</p>
	 */
	@Override
	public AccountNamedService getAccountNamedService() throws LeapException {
		if (!startupFlag) {
			ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
			throw base.processException(360);
		}
		if (accountNamedService == null) {
			accountNamedService = new AccountNamedServiceImpl();
		}
		return accountNamedService;
	}

	/** implements MobileLibraryManager */
	/**
	 * @throws LeapException 
	 * -InvalidOperationException Cuando el servicio no está inicializado</p>
	 */
	@Override
	public SystemWideAnonymousService getSystemWideAnonymousService() throws LeapException {
		if (!startupFlag) {
			ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
			throw base.processException(360);
		}
		if (systemWideAnonymousService == null) {
			systemWideAnonymousService = new SystemWideAnonymousServicesImpl();
		}
		return systemWideAnonymousService;
	}

	/** implements MobileLibraryManager */
	/**
	 * @throws LeapException 
	 * -InvalidOperationException Cuando el servicio no está inicializado</p>
	 */
	@Override
	public SystemWideNamedService getSystemWideNamedService() throws LeapException {
		if (!startupFlag) {
			ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
			throw base.processException(360);
		}
		if (systemWideNamedService == null) {
			systemWideNamedService = new SystemWideNamedServicesImpl();
		}
		return systemWideNamedService;
	}

	/** implements MobileLibraryManager */
	/**
	 * @throws LeapException 
	 * -InvalidOperationException Cuando el servicio no está inicializado</p>
	 */
	@Override
	public UtilityService getUtilityService() throws LeapException {
		if (!startupFlag) {
			ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());
			throw base.processException(360);
		}
		if (utilityService == null) {
			utilityService = new UtilityServiceImpl();
		}
		return utilityService;
	}

	/** implements MobileLibraryManager */
	@Override
	public void executeEvent(String eventId, Object eventParam) {
		eventManager.executeEvent(eventId, eventParam);
	}

	/** implements MobileLibraryManager */
	@Override
	public Object executeQuery(String queryId, Object queryParam) {
		return queryManager.executeQuery(queryId, queryParam);
	}

	/**
	 * implements MobileLibraryManager
	 * @return applicationcode "applicationcode"
	 */
	@Override
	public String getApplicationCode() {
		// When the static is null, for example in a new process before startup, the value is
		// reloaded from the "Session" preferences. context must already be set or this call fails.
		if (applicationCode == null) {
			SharedPreferences preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			applicationCode = preferences.getString("applicationCode", null);
		}
		return MobileLibraryManagerImpl.applicationCode;
	}

	/**
	 * implements MobileLibraryManager
	 * @return $urlLeapCentral "urlleapcentral"
	 */
	@Override
	public String getUrlLeapCentral() {
		if (urlLeapCentral == null) {
			SharedPreferences preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			urlLeapCentral = preferences.getString("urlLeapCentral", null);
		}
		return MobileLibraryManagerImpl.urlLeapCentral;
	}

	/**
	 * implements MobileLibraryManager
	 * @return $applicationVersion "applicationversion"
	 */
	@Override
	public Integer getApplicationVersion() {
		if (applicationVersion == null) {
			SharedPreferences preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			applicationVersion = preferences.getString("applicationVersion", null);
		}
		// Integer.valueOf throws NumberFormatException if the stored version is missing or not
		// numeric.
		Integer versionCode = Integer.valueOf(applicationVersion);
		return versionCode;
	}

	/**
	 * implements MobileLibraryManager
	 * @return context
	 */
	@Override
	public Context getContext() {
		return context;
	}

	/**
	 * implements MobileLibraryManager
	 */
	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * implements MobileLibraryManager
	 */
	@Override
	public void registerPoisonPill(PoisonPillDelegate poisonPillDelegate) {
		this.poisonPillDelegate = poisonPillDelegate;
	}

	/**
	 * implements MobileLibraryManager
	 */
	@Override
	public boolean isInitialized(){
		// True only after a fully successful startup, and only while a context is present.
		return startupFlag && context != null;
	}


	/**
	 * Devuelve el idioma utilizado por el usuario
	 * para la aplicación.
	 */
	@Override
	public String getLanguage() {
		// Falls back to an empty string when nothing was saved, matching the default startup
		// applies.
		if (language == null) {
			SharedPreferences preferences = this.context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			language = preferences.getString("language", "");
		}
		return MobileLibraryManagerImpl.language;
	}

	/**
	 * @see com.nordenia.leaplibrary.api.Module#startup(android.content.Context, java.util.Hashtable, com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient, com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate)
	 */
	@Override
	public void startup(Context context, Hashtable<String, String> properties, JSONRPCClient jsonRPCClient,
			ModuleManagerDelegate delegate) {
		Logger.log(0,this,"startup()");
		// With no network, the module reports the non-critical 318 error and then succeeds, so
		// startup can continue offline.
		if(!DeviceConnection.networkReachable()){
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			LeapError leapError = serviceBase.processError(318);
			delegate.startupFailed(getModule(), leapError);
			delegate.startupSuccessful(this);
		}else{

        CommunicationHubSync ch = CommunicationHubSync.getInstance();
        try {
            // The returned region is not used here. Whether the call succeeds or throws, this
            // module reports success.
            ch.getLCGlobalAddressingService().getLeapCentralRegion();
            try {
                delegate.startupSuccessful(this);
            } catch (Exception e1) {
                Logger.log(1,this,e1.toString());
            }
        } catch (Exception e) {
            Logger.log(1,this,e.toString());
            try {
                delegate.startupSuccessful(this);
            } catch (Exception e1) {
                Logger.log(1,this,e1.toString());
            }
        }
      }
	}

	/**
	 * @see com.nordenia.leaplibrary.api.MobileLibraryManager#isConciliationMode()
	 */
	@Override
	public boolean isConciliationMode() {
		// Reads the persisted flag and refreshes the field. A missing, empty or non-"true" value
		// gives false, as does a null context.
		if (this.context == null)
			return false;

		SharedPreferences preferences = this.context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		String s = (preferences != null) ? preferences.getString("isConciliationMode", "false") : "false";
		if ((s != null) && (s.equals("")))
			s = null;

		inConciliationMode = Boolean.parseBoolean((s != null) ? s : "false");

		return inConciliationMode;
	}

	/**
	 * @see com.nordenia.leaplibrary.api.MobileLibraryManager#setInConciliationMode(boolean)
	 */
	@Override
	public void setInConciliationMode(boolean inConciliationMode){
		// Does nothing without a context, so the value is neither stored nor cached.
		if (this.context != null) {
			SharedPreferences preferences = this.context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("isConciliationMode", inConciliationMode + "");
			editor.apply();
			this.inConciliationMode = inConciliationMode;
		}
	}

	/**
	 * @see com.nordenia.leaplibrary.api.Module#shutdown(com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate)
	 */
	@Override
	public void shutdown(ModuleManagerDelegate delegate) {
		try {
			// This manager has nothing to release, so it reports success right away.
			delegate.shutdownSuccessful(this);
		} catch (Exception e) {
			Logger.log(1,this,e.toString());
		}
	}

	/**
	 * @see com.nordenia.leaplibrary.api.Module#handleQuery(java.lang.String, java.lang.Object)
	 */
	@Override
	public Object handleQuery(String name, Object queryParam) {
		// This module answers no queries.
		return null;
	}

	/**
	 * @see com.nordenia.leaplibrary.api.Module#handleEvent(java.lang.String, java.lang.Object)
	 */
	@Override
	public void handleEvent(String eventId, Object eventParam) {
		Logger.log(0,this,"handleEvent(): " + eventId);
		// All events are ignored until a context is set.
		if (this.context != null) {
			if (eventId.equals("Login")) {
				// Restarts the session clock, so the Shutdown event measures time from the latest
				// login.
				sessionTime = System.currentTimeMillis();
			} else if (eventId.equals("PoisonPill")) {
				try {
					// The parameter is expected to be a list of [subscriberID, accountCode]. Any
					// other type or a shorter list throws, and the catch below logs it.
					List<String> params = (ArrayList<String>)eventParam;
					String subscriberID = params.get(0);
					String accountCode = params.get(1);
					
					if (poisonPillDelegate != null)
						try {
							// The external delegate runs first. If it fails, the local cleanup
							// below still runs.
							poisonPillDelegate.execute(accountCode, subscriberID);
						} catch (Exception e) {
                            Logger.log(1,this,e.toString());
						}
					poisonPill(accountCode, subscriberID);
				} catch (Exception e) {
					Logger.log(1,this,e.toString());
				}
			} else if (eventId.equals("SessionExpired")) {
				System.out.println("close app");
	            if (timeoutListener != null) {
	            }
	        } else if (eventId.equals("EnteredForeground")) {

	            // Locks only if the alarm fired while the app was still in the background.
	            // Clearing the flag prevents another lock until the next alarm.
	            if (isInBackground && timeoutListener != null) {
	            	isInBackground = false;
	            	timeoutListener.lockApp();
	            }
			}
		}
	}

	/**
	 * @see com.nordenia.leaplibrary.api.Module#dependencyInjection(java.lang.Object)
	 */
	@Override
	public void dependencyInjection(Object dependencies) {
	}

	/**
	 * PoisonPill
     * @param accountCode
     * @param subscriberId
	 * @throws Exception 
     */
    private void poisonPill(String accountCode, String subscriberId) throws Exception {
    	// Does nothing if the subscriber has no stored profile. For subscriber types other than 0
    	// and 3, the whole profile is removed. Otherwise only the named account and its extensions
    	// are removed, and the profile is deleted if no accounts remain or saved and made active
    	// if some do. Example: a type 0 profile with accounts A and B gets a pill for A, so A and
    	// its extensions are dropped and the profile is saved with B.
    	boolean delete = false;
    	Logger.log(0,this,"poisonPill()");
    	ProfileDAO profileDAO = new ProfileDAOImp();
		Profile profile = profileDAO.find(subscriberId);
		if (profile != null) {
			SubscriberInfoVO sub = profile.toSubscriberInfoVO();
            if (sub.subscriberType != 0 && sub.subscriberType != 3) {
            	delete = true;
            } else {
				// Obtiene la cuenta de acuerdo al accountCode
            	SubscribedAccount subscribedAccount = profile.findSubscribedAccount(accountCode);

            	if (subscribedAccount != null){
					profile.subscribedAccounts.remove(subscribedAccount);
					List<Extension> extensions = profile.extensions;
					// Iterates backwards so that removals do not shift entries that are still to
					// be visited.
					for (int i = extensions.size() - 1; i >= 0; i--) {
						Extension ext = extensions.get(i);
						if (ext.accountCode.equals(accountCode))
							extensions.remove(ext);
					}
				}

            	if (profile.subscribedAccounts.isEmpty())
                	delete = true;
            }
            if (delete) {
            	profileDAO.remove(subscriberId);
            } else {
            	profileDAO.save(profile);
				// Throws if startup has not succeeded. The exception reaches handleEvent's catch
				// after the profile has already been saved.
				ProfileServiceImpl profileService = (ProfileServiceImpl)getProfileService();
				profileService.setActiveProfile(profile);
            }
		}
    }

	/**
	 * @see com.nordenia.leaplibrary.api.Module#getDBTableCreate()
	 */
	@Override
	public String[] getDBTableCreate() {
		// This module creates no database tables.
		return null;
	}

	/**
	 * @see com.nordenia.leaplibrary.api.Module#getDBTableUpdate()
	 */
	@Override
	public String[] getDBTableUpdate() {
		// This module defines no table updates.
		return null;
	}

	/**
	 * Devuelve el tiempo de inicio de la sesión
	 * actual.
	 *
	 * @return tiempo de inicio de la sesión en milisegundos
	 */
	@Override
	public long getSessionTime() {
		// This is the time in milliseconds of the first session start or the latest Login, or 0 if
		// neither has happened.
		return sessionTime;
	}
}
