/*
 * Routes a text query to an adapter that turns it into an IModule. Local adapters registered
 * through addAdapter are tried first, in queue order, and the three networked adapters (Sogou,
 * Dumi, WenWen) are consulted only when none of the local ones yields a module, alone or in
 * parallel depending on the NLU mode. The networked adapters are built lazily on the main looper
 * and released by a timer once idle for 45 seconds, so callers that find them missing post the
 * build, wait on mResetTimerSync until the build calls notifyAll, and refresh mLastTime when they
 * finish. mResetTimerSync guards the three adapter fields, mInitState, the timer and the idle
 * clock; parseModule's networked path and the weather, joke and music requests hold it for their
 * whole request, so those run one at a time. Besides parsing, the same adapters serve raw NLU
 * replies side by side, an hourly weather card, a joke and a music list.
 */
package com.lenovo.menu_assistant.base.lv_rules;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.lenovo.menu_assistant.base.lv_module.IModule;
import com.lenovo.menu_assistant.base.lv_module.MODULES;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;
import com.lenovo.menu_assistant.base.lv_util.OSBuild;
import com.lenovo.menu_assistant.base.lv_util.SettingsConstant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleFormater {
    private static final String TAG = "RuleFormater";
    /**
     * Local adapters in registration order. A ConcurrentLinkedQueue lets addAdapter run while
     * parseModule or parseWebViewUrl iterate, because its iterators never throw
     * ConcurrentModificationException.
     */
    ConcurrentLinkedQueue<AbsRuleAdapter> adapters = new ConcurrentLinkedQueue<>();
    Application mApplication;

    /**
     * Idle watchdog created by initResetTimer. It is cancelled and nulled when it releases the
     * adapters or on unInit, so null means no watchdog is running.
     */
    Timer mResetTimer;
    /**
     * Monitor for the adapter fields, mInitState, mResetTimer and mLastTime. Callers also wait on
     * it until the main-thread build finishes and calls notifyAll.
     */
    Object mResetTimerSync = new Object();
    /**
     * Wall-clock time of the last use of the networked adapters. The watchdog releases them once
     * the current time minus this value reaches RESETTRIGER.
     */
    long mLastTime;
    /**
     * 45 seconds of idleness. The watchdog first checks 45 s after it starts and then every
     * RESETTRIGER / 5 = 9 s, so a release can come up to 9 s after the idle time passes 45 s.
     */
    final long RESETTRIGER = 45 * 1000;
    /**
     * Static, so every instance shares it. parseModule clears it on entry and sets it to whichever
     * adapter produced the returned module, so it stays null when no adapter did.
     */
    public static AbsRuleAdapter adapter = null;

    /**
     * UNKNOWN means the networked adapters are not built or have been released; INITING means the
     * main-thread build is running; READY means built and idle; USING means a caller is querying
     * them under mResetTimerSync.
     */
    public final static int STATE_UNKNOWN = 0;
    public final static int STATE_INITING = 1;
    public final static int STATE_READY = 2;
    public final static int STATE_USING = 3;

    /**
     * Only UNKNOWN lets initThirdPartyAdapter build. After a build the state is READY even if
     * every constructor failed.
     */
    private int mInitState = STATE_UNKNOWN;
    private AbsRuleAdapter mSogouAdapter = null;
    private AbsRuleAdapter mDumiAdapter = null;
    private AbsRuleAdapter mWenWenAdapter = null;

    /**
     * Static and shared by all instances. The build sets it, and so does parseModule when a call
     * asks for a different mode; the parseModule switch and nluQueryTest read it.
     */
    private static int mNluMode = SettingsConstant.NLUMODE.NLU_SOGOU;

    /**
     * Workers of the latest nluQueryTest call, kept in fields so stopNLUQuery can reach the dumi
     * one. parseModule uses its own local threads instead.
     */
    ThreadParseModule _thdSg;
    ThreadParseModule _thdDumi;
    ThreadParseModule _thdWenwen;

    /**
     * Worker thread for one adapter request. run executes the Runnable given to the three-argument
     * constructor, or falls back to Thread.run when none was given.
     */
    private class ThreadParseModule extends Thread {
        public boolean mFinished = false;
        private Long mTaskID = 0L;
        private Runnable mRunnable = null;

        private ThreadParseModule() {
            super();
        }

        private ThreadParseModule(String name) {
            super(name);
        }

        protected ThreadParseModule(Long taskID, Runnable target, String name) {
            this(name);
            this.mTaskID = taskID;
            this.mRunnable = target;
        }

        @Override
        public void run() {
            if (mRunnable != null) {
                mRunnable.run();
            } else super.run();
        }
    }

    /**
     * Mode of the last build or mode switch, shared across instances through the static field.
     */
    public static int nluMode() {
        return mNluMode;
    }

    /**
     * The no-argument constructor is private, so outside code must supply both the Application and
     * the module table.
     */
    private RuleFormater() {
    }

    /**
     * Registers the module table with MODULES; parseModule later calls MODULES.generateModule to
     * compare module classes. The Application is passed to each networked adapter's constructor.
     */
    public RuleFormater(Application app, HashMap<String, Class<? extends IModule>> modules) {
        this.mApplication = app;
        MODULES.setMODULES(modules);
    }

    /**
     * 初始化重置器
     */
    private void initResetTimer() {
        synchronized (mResetTimerSync) {
            // Called only from the build while it holds the lock. Resetting the idle clock here
            // gives a fresh build the full 45 s before it can be released.
            mLastTime = System.currentTimeMillis();

            // A watchdog that is already running keeps its schedule; only the idle clock is
            // refreshed.
            if (mResetTimer != null) return;

            mResetTimer = new Timer("RuleFormater reset timer");
            // The task takes the same lock, so it cannot release the adapters while a request is
            // holding mResetTimerSync.
            mResetTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (mResetTimerSync) {
                        // Example: with the last use 10 s after the watchdog starts, the check at
                        // 45 s sees 35 s idle and the check at 54 s sees 44 s, so neither
                        // releases; the check at 63 s sees 53 s and releases.
                        if (System.currentTimeMillis() - mLastTime >= RESETTRIGER) {
                            unInitThirdPartyAdapter();

                            // The watchdog cancels itself after a release, and the next build
                            // creates a new one.
                            if (mResetTimer != null) mResetTimer.cancel();
                            mResetTimer = null;
                        }
                    }
                }
            }, RESETTRIGER, RESETTRIGER / 5);
        }
    }

    /**
     * Null is filtered out because the queue rejects null elements. Duplicates are kept, so the
     * same adapter would be tried twice.
     */
    public void addAdapter(AbsRuleAdapter adapter) {
        Log.d(TAG, "addAdapter " + (adapter == null ? "null" : adapter.getClass().getName()));
        if (adapter != null) {
            adapters.add(adapter);
        }
    }

    /**
     * 检查初始化状态 本地
     */
    public boolean hasInitedLocal() {
        // True once any local adapter is registered; it says nothing about the networked adapters.
        return !adapters.isEmpty();
    }

    /**
     * 检查初始化状态 读心三方
     */
    public boolean hasInited() {
        // Turns true only when the posted build starts on the main thread, not when
        // initThirdPartyAdapter is called. It turns false again after the watchdog or unInit
        // releases the adapters.
        return mInitState != STATE_UNKNOWN;
    }

    // 初始化 匹配器
    public void initThirdPartyAdapter(final int nluMode) {
        // Only a released or never-built state goes on. A call made while the adapters are READY
        // or USING does nothing, so a new nluMode is not stored here.
        if (mInitState != STATE_UNKNOWN) return;

        // 初始化第三方适配器
        Handler handler = new Handler(Looper.getMainLooper());
        // The build is posted to the main looper and runs later. When the caller already holds
        // mResetTimerSync, the runnable blocks at its synchronized block until the caller waits on
        // that monitor and so releases it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because several calls may post before the first runnable runs; the
                // runnables run in turn on the main looper, and only the first one builds.
                if (mInitState != STATE_UNKNOWN) return;

                Log.d(TAG, "before create third adapter sync");
                synchronized (mResetTimerSync) {
                    mInitState = STATE_INITING;
                    mNluMode = nluMode;
                    try {
                        Log.d(TAG, "before create third-1 adapter");
                        // Existing adapters are kept and only missing ones are constructed, each
                        // in its own try so one failing constructor does not stop the others.
                        if (mSogouAdapter == null) {
                            mSogouAdapter = new SougouAdapter(mApplication);
                        }
                        Log.d(TAG, "after create third-1 adapter");
                    } catch (Exception ex) {
                        Log.d(TAG, "failed to create third-1 adapter: " + ex.getMessage());
                        // A failed constructor leaves its field null, and the build still ends in
                        // READY.
                        mSogouAdapter = null;
                    }

                    try {
                        Log.d(TAG, "before create third-3 adapter");
                        if (mDumiAdapter == null) {
                            mDumiAdapter = new DumiAdapter(mApplication);
                        }
                        Log.d(TAG, "after create third-3 adapter");
                    } catch (Exception ex) {
                        Log.d(TAG, "failed to create third-3 adapter: " + ex.getMessage());
                        mDumiAdapter = null;
                    }

                    try {
                        Log.d(TAG, "before create wenwen adapter");
                        Log.d(TAG, "Thread : " + Thread.currentThread().getName());
                        if (mWenWenAdapter == null) {
                            mWenWenAdapter = new WenwenAdapter(mApplication);
                        }
                        Log.d(TAG, "after create wenwen adapter");
                    } catch (Exception ex) {
                        Log.d(TAG, "failed to create third-3 adapter: " + ex.getMessage());
                        mWenWenAdapter = null;
                    }
                    Log.d(TAG, "===mDumiAdapter===" +mDumiAdapter);
                    Log.d(TAG, "===mSogouAdapter===" +mSogouAdapter);
                    Log.d(TAG, "===mWenWenAdapter===" +mWenWenAdapter);
                    // READY is set even when all three fields are still null.
                    mInitState = STATE_READY;
                    initResetTimer();
                    Log.d(TAG, "===222222222222===");
                    // Wakes every caller blocked in mResetTimerSync.wait(); they resume only after
                    // this block releases the lock.
                    mResetTimerSync.notifyAll();
                    Log.d(TAG, "===333333333333===");
                }
            }
        });
    }

    /**
     * Called only while holding mResetTimerSync, from the watchdog and from unInit. Each adapter
     * is unInit'ed in its own try and its field is nulled even if unInit throws. The state then
     * returns to UNKNOWN, so the next request rebuilds the adapters.
     */
    private void unInitThirdPartyAdapter() {
        if (mSogouAdapter != null) {
            try {
                Log.d(TAG, "unInit " + mSogouAdapter.getClass().getName());
                mSogouAdapter.unInit();
            } catch (Exception ex) {
                Log.d(TAG, "unInit failure");
            }
            mSogouAdapter = null;
        }
        if (mDumiAdapter != null) {
            try {
                Log.d(TAG, "unInit " + mDumiAdapter.getClass().getName());
                mDumiAdapter.unInit();
            } catch (Exception ex) {
                Log.d(TAG, "unInit failure");
            }
            mDumiAdapter = null;
        }

        if(mWenWenAdapter !=null){
            try{
                Log.d(TAG, "unInit " + mWenWenAdapter.getClass().getName());
                mWenWenAdapter.unInit();
            } catch (Exception ex) {
                Log.d(TAG, "unInit failure");
            }
            mWenWenAdapter = null;
        }

        mInitState = STATE_UNKNOWN;
    }


    /**
     * Returns the first module found, or null. Local adapters answer first; only when all of them
     * return null is the lock taken for the networked path, and it is held until the selection
     * ends, so the watchdog cannot release adapters in the middle of a request.
     */
    public IModule parseModule(final int nluMode, final String query) {
        Log.d(TAG, "parse module, mode:" + nluMode + ", query:" + query);

        // Cleared first, so when this method returns null, adapter is null too.
        adapter = null;
        // This check runs before anything else. The main thread must stay free, because the build
        // is posted to it and this method may wait for that build.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new AndroidRuntimeException("不可在主线程执行此操作");
        }

        synchronized (mResetTimerSync) {
            // Refreshing the idle clock on entry stops the watchdog from releasing the adapters
            // between the local pass and the networked pass.
            mLastTime = System.currentTimeMillis();
        }

        IModule module = null;

        //
        // 使用本地模块
        //
        int cnt = adapters.size();
        // The count is read once and the loop runs exactly that many times, so an adapter added
        // during the loop is not tried in this call.
        Iterator<AbsRuleAdapter> it = adapters.iterator();

        for (int i = 0; i < cnt; ++i) {
            AbsRuleAdapter a = it.next();
            // Queue order sets the priority: the first adapter to return a non-null module wins,
            // and the rest are skipped.
            module = a.parseModule(query);

            Log.d(TAG, a.getClass().getSimpleName() + " parsed " +
                    (null == module ? "null" : module.getClass().getSimpleName()));
            if (null != module) {
                adapter = a;
                break;
            }
        }

        //
        // 使用联网模块
        //
        if (module == null) {
            synchronized (mResetTimerSync) {
                // A rebuild is requested when no networked adapter exists or when the caller's
                // mode differs from the stored one.
                if ((mSogouAdapter == null && mDumiAdapter == null && mWenWenAdapter == null) ||
                    mNluMode != nluMode) {   // 模式不一致,需要重新初始化
                    // If the adapters are already READY this returns at once without rebuilding.
                    // The mode change then takes effect on the next line, and the existing
                    // adapters serve the new mode.
                    initThirdPartyAdapter(nluMode);

                    if (mInitState == STATE_READY) mNluMode = nluMode;

                    // Only an UNKNOWN state means a build was posted. wait releases the lock so
                    // the main-thread runnable can enter, store nluMode into mNluMode and notify.
                    if (mInitState == STATE_UNKNOWN) {
                        try {
                            mResetTimerSync.wait();
                        } catch (Exception ex) {
                        }
                    }
                }
                // Marks the busy period. Like READY it is not UNKNOWN, so initThirdPartyAdapter
                // will not rebuild in the meantime.
                mInitState = STATE_USING;
                Log.d(TAG, "parseModule mNluMode: " + mNluMode);
                // The Baidu and Duer modes use only mDumiAdapter, and the combined modes query all
                // three adapters in parallel. Any other value uses only mSogouAdapter.
                switch (mNluMode) {
                    case SettingsConstant.NLUMODE.NLU_BAIDU:
                    case SettingsConstant.NLUMODE.NLU_DUER:
                        module = mDumiAdapter.parseModule(query);
                        Log.d(TAG, mDumiAdapter.getClass().getSimpleName() + " parsed " +
                                (null == module ? "null" : module.getClass().getSimpleName()));
                        if (null != module) {
                            adapter = mDumiAdapter;
                        }
                        break;
                    case SettingsConstant.NLUMODE.NLU_SOGOU_BAIDU:
                    case SettingsConstant.NLUMODE.NLU_BAIDU_SOGOU:
                    case SettingsConstant.NLUMODE.NLU_SOGOU_DUER:
                    case SettingsConstant.NLUMODE.NLU_DUER_SOGOU:

                        // Shared result slots for the three workers. Every read and write happens
                        // while holding taskID's monitor, which also carries the wake-up.
                        class MultiParseFlag {
                            public MultiParseFlag() {
                            }

                            public boolean mFinishedSg = false;
                            public IModule mModuleSg = null;
                            public boolean mFinishedDm = false;
                            public IModule mModuleDm = null;
                            public boolean mFinishedWw = false;
                            public IModule mModuleWw = null;
                        }

                        final MultiParseFlag multiParseFlag = new MultiParseFlag();

                        // The boxed start time is the monitor shared by this call and its three
                        // workers, and it also appears in the thread names.
                        Long taskID = mLastTime;
                        final ThreadParseModule thdSg = new ThreadParseModule(taskID, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A parse that throws, or an adapter that is absent, counts
                                    // as finished with no module.
                                    IModule moduleTmp = null;
                                    try {
                                        moduleTmp = mSogouAdapter.parseModule(query);
                                        Log.d(TAG, mSogouAdapter.getClass().getSimpleName() + " parsed " +
                                                (null == moduleTmp ? "null" : moduleTmp.getClass().getSimpleName()));
                                    } catch (Exception e) {
                                        Log.w(TAG, "catched:", e);
                                    }

                                    // Thread.interrupted also clears the flag. A worker
                                    // interrupted by the interrupt calls after the selection
                                    // leaves here without touching the shared flags.
                                    if (Thread.interrupted()) return;

                                    // A recommended module wakes the caller at once. Otherwise the
                                    // caller is woken only when this worker is the last of the
                                    // three to finish, or when the other two adapters do not
                                    // exist.
                                    synchronized (taskID) {
                                        multiParseFlag.mFinishedSg = true;
                                        if (moduleTmp != null) {
                                            multiParseFlag.mModuleSg = moduleTmp;

                                            if (moduleTmp.isRecommended()) {
                                                taskID.notify();
                                            } else if ((mDumiAdapter == null && mWenWenAdapter == null) ||
                                                    (multiParseFlag.mFinishedDm && multiParseFlag.mFinishedWw)) {
                                                taskID.notify();
                                            }

                                        } else if ((mDumiAdapter == null && mWenWenAdapter == null) ||
                                                (multiParseFlag.mFinishedDm && multiParseFlag.mFinishedWw)) {
                                            taskID.notify();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "catched:", e);
                                }
                            }
                        }, "thread sg parse module " + taskID);

                        final ThreadParseModule thdDumi = new ThreadParseModule(taskID, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A parse that throws, or an adapter that is absent, counts
                                    // as finished with no module.
                                    IModule moduleTmp = null;
                                    try {
                                        moduleTmp = mDumiAdapter.parseModule(query);
                                        Log.d(TAG, mDumiAdapter.getClass().getSimpleName() + " parsed " +
                                                (null == moduleTmp ? "null" : moduleTmp.getClass().getSimpleName()));
                                    } catch (Exception e) {
                                        Log.w(TAG, "catched:", e);
                                    }

                                    if (Thread.interrupted()) return;

                                    // Same rules as the Sogou worker, except that the
                                    // last-to-finish test here needs both the Sogou and the WenWen
                                    // finished flags and does not look at whether those adapters
                                    // exist.
                                    synchronized (taskID) {
                                        multiParseFlag.mFinishedDm = true;
                                        if (moduleTmp != null) {
                                            multiParseFlag.mModuleDm = moduleTmp;

                                            if (moduleTmp.isRecommended()) {
                                                taskID.notify();
                                            } else if (multiParseFlag.mFinishedSg &&
                                                    multiParseFlag.mFinishedWw) {
                                                taskID.notify();
                                            }
                                        } else if (multiParseFlag.mFinishedSg &&
                                                multiParseFlag.mFinishedWw) {
                                            taskID.notify();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "catched:", e);
                                }
                            }
                        }, "thread bd parse module " + taskID);


                        final ThreadParseModule thdWenwen = new ThreadParseModule(taskID, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A parse that throws, or an adapter that is absent, counts
                                    // as finished with no module.
                                    IModule moduleTmp = null;
                                    try {
                                        moduleTmp = mWenWenAdapter.parseModule(query);
                                        Log.d(TAG, mWenWenAdapter.getClass().getSimpleName() + " parsed " +
                                                (null == moduleTmp ? "null" : moduleTmp.getClass().getSimpleName()));
                                    } catch (Exception e) {
                                        Log.w(TAG, "catched:", e);
                                    }

                                    if (Thread.interrupted()) return;

                                    // Mirrors the Sogou worker, with Dumi and Sogou as the other
                                    // two.
                                    synchronized (taskID) {
                                        multiParseFlag.mFinishedWw = true;
                                        if (moduleTmp != null) {
                                            multiParseFlag.mModuleWw = moduleTmp;

                                            if (moduleTmp.isRecommended()) {
                                                taskID.notify();
                                            } else if ((mDumiAdapter == null && mSogouAdapter == null) ||
                                                    (multiParseFlag.mFinishedDm && multiParseFlag.mFinishedSg)) {
                                                taskID.notify();
                                            }

                                        } else if ((mDumiAdapter == null && mSogouAdapter == null) ||
                                                (multiParseFlag.mFinishedDm && multiParseFlag.mFinishedSg)) {
                                            taskID.notify();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "catched:", e);
                                }
                            }
                        }, "thread ww parse module " + taskID);


                        // The workers start under the lock, so none can notify before the wait.
                        synchronized (taskID) {
                            try {
                                // The start order is WenWen, Sogou, Dumi; it does not affect
                                // priority, which the selection below decides.
                                thdWenwen.start();
                                thdSg.start();
                                thdDumi.start();
                                // Returns after the first notify, so the slots of workers still
                                // running may be empty, and their results are dropped.
                                taskID.wait();
                                Log.d(TAG, "select module");
                                // When WenWen has a module, a recommended WenWen wins; otherwise a
                                // recommended Dumi wins, then a recommended Sogou, and failing all
                                // of these the unrecommended WenWen module is used. Example:
                                // WenWen gives an unrecommended module, Dumi a recommended one and
                                // Sogou null, so Dumi is chosen.
                                if(multiParseFlag.mModuleWw !=null){
                                    Log.d(TAG, "multiParseFlag.mFinishedWw : " + multiParseFlag.mFinishedWw);
                                    Log.d(TAG, "multiParseFlag.mFinishedDm : " + multiParseFlag.mFinishedDm);
                                    Log.d(TAG, "multiParseFlag.mFinishedSg : " + multiParseFlag.mFinishedSg);
                                    if(multiParseFlag.mModuleWw.isRecommended()){
                                        Log.d(TAG, "wenwen isRecommended true");
                                        module = multiParseFlag.mModuleWw;
                                        adapter = mWenWenAdapter;
                                    }else if(multiParseFlag.mModuleDm !=null){
                                        if(multiParseFlag.mModuleDm.isRecommended()){
                                            Log.d(TAG, "dumi isRecommended is true");
                                            module = multiParseFlag.mModuleDm;
                                            adapter = mDumiAdapter;
                                        }else if(multiParseFlag.mModuleSg !=null && multiParseFlag.mModuleSg.isRecommended()){
                                            module = multiParseFlag.mModuleSg;
                                            adapter = mSogouAdapter;

                                        }else{
                                            Log.d(TAG, "dumi is not recommended, sougou is null");
                                            module = multiParseFlag.mModuleWw;
                                            adapter = mWenWenAdapter;
                                        }
                                    }else if (multiParseFlag.mModuleSg != null) {
                                        if (multiParseFlag.mModuleSg.isRecommended()) {
                                            module = multiParseFlag.mModuleSg;
                                            adapter = mSogouAdapter;
                                        } else {
                                            module = multiParseFlag.mModuleWw;
                                            adapter = mWenWenAdapter;
                                        }
                                    }else {
                                        module = multiParseFlag.mModuleWw;
                                        adapter = mWenWenAdapter;
                                    }
                                }else if (multiParseFlag.mModuleSg != null) {
                                    if (multiParseFlag.mModuleSg.isRecommended()) {
                                        module = multiParseFlag.mModuleSg;
                                        adapter = mSogouAdapter;
                                    } else if (multiParseFlag.mModuleDm != null) {
                                        if (multiParseFlag.mModuleDm.isRecommended()) {
                                            module = multiParseFlag.mModuleDm;
                                            adapter = mDumiAdapter;
                                        } else {
                                            // These fresh instances are made only to compare their
                                            // classes with the parsed modules.
                                            IModule rentcar_module = MODULES.generateModule("rent_car");
                                            IModule chat_module = MODULES.generateModule("chat");
                                            Log.d(TAG, " is rent car : " + rentcar_module.getClass().equals(multiParseFlag.mModuleDm.getClass()));
                                            Log.d(TAG, " is chat car : " + chat_module.getClass().equals(multiParseFlag.mModuleSg.getClass()));
                                            if (rentcar_module.getClass().equals(multiParseFlag.mModuleDm.getClass()) && chat_module.getClass().equals(multiParseFlag.mModuleSg.getClass())) {
                                                module = multiParseFlag.mModuleDm;
                                                adapter = mDumiAdapter;
                                            } else {
                                                module = multiParseFlag.mModuleSg;
                                                adapter = mSogouAdapter;
                                            }

                                        }

                                    } else {
                                        module = multiParseFlag.mModuleSg;
                                        adapter = mSogouAdapter;
                                    }
                                } else if (multiParseFlag.mModuleDm != null) {
                                    module = multiParseFlag.mModuleDm;
                                    adapter = mDumiAdapter;
                                }
                            } catch (InterruptedException e) {
                                Log.w(TAG, "interrupted");
                            }
                        }
                        // Workers still parsing are interrupted, so their late results hit the
                        // interrupted check and are never written to flags that nobody reads.
                        thdSg.interrupt();
                        thdDumi.interrupt();
                        thdWenwen.interrupt();

                        break;
                    default:
                        // Any other mode asks Sogou alone.
                        module = mSogouAdapter.parseModule(query);
                        Log.d(TAG, mSogouAdapter.getClass().getSimpleName() + " parsed " +
                                (null == module ? "null" : module.getClass().getSimpleName()));
                        if (null != module) {
                            adapter = mSogouAdapter;
                        }
                        break;
                }
                // Restores READY and refreshes the idle clock, so the 45 s countdown starts from
                // the end of this request.
                mInitState = STATE_READY;
                mLastTime = System.currentTimeMillis();
            }
        }

        Log.d(TAG, "mModule : " + module);
        Log.d(TAG, "adapter : " + adapter);
        return module;
    }

    /**
     * Asks only the local adapters, in queue order, and returns the first non-null URL. Returns
     * null when none answers or no adapter is registered.
     */
    public String parseWebViewUrl() {
        for (AbsRuleAdapter a : adapters) {
            String webviewUrl = a.parseWebViewUrl();
            if (webviewUrl != null) {
                return webviewUrl;
            }
        }
        return null;
    }

    /**
     * Releases the local adapters first, each in its own try, then empties the queue so
     * hasInitedLocal turns false. The networked adapters and the watchdog are released under the
     * lock, so a networked request already in progress finishes first.
     */
    public void unInit() {
        for (AbsRuleAdapter adpt : adapters) {
            if (adpt != null) {
                try {
                    Log.d(TAG, "unInit " + adpt.getClass().getName());
                    adpt.unInit();
                } catch (Exception ex) {
                    Log.d(TAG, "unInit failure");
                }
            }
        }
        adapters.clear();

        synchronized (mResetTimerSync) {
            unInitThirdPartyAdapter();

            // Cancelling here stops the periodic check; a later build starts a fresh watchdog.
            if (mResetTimer != null) mResetTimer.cancel();
            mResetTimer = null;
        }
    }

    /**
     * Interrupts only the dumi worker of the latest nluQueryTest: DumiAdapter.requestNLU stops
     * waiting for its reply, so nluQueryTest returns without waiting out the Duer timeout.
     */
    public void stopNLUQuery() {
        // Nulling the field makes nluQueryTest skip its own interrupt of that worker.
        if (_thdDumi != null) {
            _thdDumi.interrupt();
            _thdDumi = null;
        }
    }

    /**
     * NLU查询
     */
    public Map<String, String> nluQueryTest(final String query) {


        // The map gets the keys dumi, sg and wenwen, each holding raw JSON text or null, and stays
        // empty if the wait is interrupted. Like updateJokeCard, it builds the adapters under
        // mResetTimerSync when none is built, keeping the current mode; unlike parseModule, it
        // has no main-thread check.
        Map<String, String> result4nlu = new HashMap<>();

        // Waits only when all three fields are null, and passes mNluMode back in so the current
        // mode is kept.
        synchronized (mResetTimerSync) {
            if (mSogouAdapter == null && mDumiAdapter == null && mWenWenAdapter == null) {
                initThirdPartyAdapter(mNluMode);
                try {
                    mResetTimerSync.wait();
                } catch (Exception ex) {
                }
            }
        }

        // Result slots holding text; like parseModule's flags, they are guarded by taskID's
        // monitor.
        class MultiParseFlag {
            public MultiParseFlag() {
            }

            public boolean mFinishedSg = false;
            public String mResultSg = null;
            public boolean mFinishedDm = false;
            public String mResultDm = null;
            public boolean mFinishedWw = false;
            public String mResultWw = null;
        }

        final MultiParseFlag multiParseFlag = new MultiParseFlag();

        // Refreshes the idle clock, then reuses it boxed as the monitor for this call.
        mLastTime = System.currentTimeMillis();
        Long taskID = mLastTime;

        // These workers get 0 as their id and plain names: Sg, dumi and wenwen.
        _thdSg = new ThreadParseModule(0L, new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "===request sg" + mSogouAdapter);
                    // A request that throws, or an adapter that is absent, counts as finished
                    // with no reply.
                    JSONObject jsonResult_sg = null;
                    try {
                        jsonResult_sg = mSogouAdapter.requestNLU(query);
                    } catch (Exception e) {
                        Log.d(TAG, "===e===" + e);
                    }

                    // An interrupted worker leaves without marking itself finished.
                    if (Thread.interrupted()) return;

                    // Unlike parseModule there is no early wake-up. The caller is woken only when
                    // all three workers have finished, or when the other two adapters are missing.
                    synchronized (taskID) {
                        multiParseFlag.mFinishedSg = true;
                        if (jsonResult_sg != null) {
                            multiParseFlag.mResultSg = jsonResult_sg.toString();

                            if ((mDumiAdapter == null && mWenWenAdapter == null) ||
                                    (multiParseFlag.mFinishedDm && multiParseFlag.mFinishedWw)) {
                                taskID.notify();
                            }

                        } else if ((mDumiAdapter == null && mWenWenAdapter == null) ||
                                (multiParseFlag.mFinishedDm && multiParseFlag.mFinishedWw)) {
                            taskID.notify();
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "===e===" + e);
                }
            }
        }, "Sg");

        _thdDumi = new ThreadParseModule(0L, new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "===request bd" + mDumiAdapter);
                    // A request that throws, or an adapter that is absent, counts as finished
                    // with no reply.
                    JSONObject jsonResult_dumi = null;
                    try {
                        jsonResult_dumi = mDumiAdapter.requestNLU(query);
                    } catch (Exception e) {
                        Log.d(TAG, "===e===" + e);
                    }

                    if (Thread.interrupted()) return;

                    synchronized (taskID) {
                        multiParseFlag.mFinishedDm = true;
                        if (jsonResult_dumi != null) {
                            multiParseFlag.mResultDm = jsonResult_dumi.toString();
                            // Here the Dumi worker does treat missing WenWen and Sogou adapters as
                            // done, the same way the other two workers treat theirs.
                            if ((mWenWenAdapter == null && mSogouAdapter == null) ||
                                    (multiParseFlag.mFinishedWw && multiParseFlag.mFinishedSg)) {
                                taskID.notify();
                            }
                        } else if ((mWenWenAdapter == null && mSogouAdapter == null) ||
                                (multiParseFlag.mFinishedWw && multiParseFlag.mFinishedSg)) {
                            taskID.notify();
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "===e===" + e);
                }
            }
        }, "dumi");

        _thdWenwen = new ThreadParseModule(0L, new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "===request ww" + mWenWenAdapter);
                    // A request that throws, or an adapter that is absent, counts as finished
                    // with no reply.
                    JSONObject jsonResult_wenwen = null;
                    try {
                        jsonResult_wenwen = mWenWenAdapter.requestNLU(query);
                    } catch (Exception e) {
                        Log.d(TAG, "===e===" + e);
                    }

                    if (Thread.interrupted()) return;

                    synchronized (taskID) {
                        multiParseFlag.mFinishedWw = true;
                        if (jsonResult_wenwen != null) {
                            multiParseFlag.mResultWw = jsonResult_wenwen.toString();
                            if ((mDumiAdapter == null && mSogouAdapter == null) ||
                                    (multiParseFlag.mFinishedDm && multiParseFlag.mFinishedSg)) {
                                taskID.notify();
                            }

                        } else if ((mDumiAdapter == null && mSogouAdapter == null) ||
                                (multiParseFlag.mFinishedDm && multiParseFlag.mFinishedSg)) {
                            taskID.notify();
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "===e===" + e);
                }
            }
        }, "wenwen");

        // The workers start under the lock, so none can notify before the wait.
        synchronized (taskID) {
            try {
                _thdWenwen.start();
                _thdSg.start();
                _thdDumi.start();
                // Woken by the last worker to finish; the results are then copied into the map
                // under the same monitor.
                taskID.wait();
                Log.d(TAG, "select module");
                Log.d(TAG, "===multiParseFlag.mFinishedDm===" + multiParseFlag.mFinishedDm);
                Log.d(TAG, "===multiParseFlag.mFinishedSg===" + multiParseFlag.mFinishedSg);
                Log.d(TAG, "===multiParseFlag.mFinishedWw===" + multiParseFlag.mFinishedWw);
                Log.d(TAG, "===multiParseFlag.mResultDm===" + multiParseFlag.mResultDm);
                Log.d(TAG, "===multiParseFlag.mResultSg===" + multiParseFlag.mResultSg);
                Log.d(TAG, "===multiParseFlag.mResultWw===" + multiParseFlag.mResultWw);

                // All three keys are put after a wake-up, with null values for workers that got no
                // reply.
                result4nlu.put("dumi", multiParseFlag.mResultDm);
                result4nlu.put("sg", multiParseFlag.mResultSg);
                result4nlu.put("wenwen", multiParseFlag.mResultWw);

            } catch (InterruptedException e) {
                Log.w(TAG, "interrupted");
            }
        }

        // Interrupts any worker still running so it drops its result. The dumi field may have been
        // nulled by stopNLUQuery, which is why only that one is checked.
        _thdSg.interrupt();
        if (_thdDumi != null) _thdDumi.interrupt();
        _thdWenwen.interrupt();
        return result4nlu;
    }


    /**
     * 天气
     */
    public JSONObject updateWeatherCard(int nluMode, boolean isForce) {
        JSONObject weatherInfo = null;

        // Only successful fetches write weather_lasttime, so a failed fetch does not start the
        // one-hour window.
        long lastTime = DataPersistence.getLongData("weather_lasttime", 0L);
        Log.i(TAG, "lasttime:" + lastTime + ", cur:" + System.currentTimeMillis());
        // Example: a fetch 30 minutes ago gives 1,800,000 ms, which is less than 3,600,000 ms, so
        // without isForce the method returns an object with isUpdateTimeMatch false rather than
        // null.
        if (!isForce && (System.currentTimeMillis() - lastTime < 60 * 60 * 1000)) {
            JSONObject object = new JSONObject();
            try {
                object.put("isUpdateTimeMatch", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        synchronized (mResetTimerSync) {
            // Only Sogou and Dumi are checked; an existing WenWen adapter on its own does not
            // prevent a build.
            if (mSogouAdapter == null && mDumiAdapter == null) {
                initThirdPartyAdapter(nluMode);
                try {
                    mResetTimerSync.wait();
                    Log.d(TAG, "delay 1s");
                    // A one-second pause runs on both branches before the first request, while the
                    // lock is held.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            } else {
                try {
                    Log.d(TAG, "delay 1s");
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
            mInitState = STATE_USING;

            // On a ZUI ROM, Dumi is asked first and WenWen is never asked. Elsewhere the order is
            // Sogou, Dumi, WenWen, and each is tried only while no weather object exists yet.
            if (OSBuild.isZUIROM() && mDumiAdapter != null) {
                Log.i(TAG, "request bd");
                JSONObject jsonResult = mDumiAdapter.requestNLU("今天天气怎么样");
                if (jsonResult != null) {
                    weatherInfo = mDumiAdapter.parseWeather(jsonResult);
                    String now_date = null;
                    try {
                        // The time field is read as seconds since the epoch, multiplied by 1000
                        // and formatted as yyyy-MM-dd in the default time zone. A missing value
                        // comes back from optString as an empty string and is stored unchanged.
                        now_date = jsonResult.optString("time");
                        if (!TextUtils.isEmpty(now_date)) {
                            Date d = new Date();
                            d.setTime(Long.parseLong(now_date) * 1000);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            now_date = sdf.format(d);
                            Log.d(TAG, "=====now_time=====" + now_date);
                        }
                        // A failure here, including a null weatherInfo, is swallowed, and the
                        // source and time are still recorded below.
                        weatherInfo.put("nowDate", now_date);
                    } catch (Exception e) {
                    }
                    DataPersistence.setStringData("weather_lastsrc", "baidu");
                    DataPersistence.setLongData("weather_lasttime", System.currentTimeMillis());
                }
            }

            // A non-null reply whose parse returns null still records the fetch, but it leaves
            // weatherInfo null, so the later sources are tried.
            if (mSogouAdapter != null && weatherInfo == null) {
                Log.i(TAG, "request sg");
                JSONObject jsonResult = mSogouAdapter.requestNLU("今天的天气");
                if (jsonResult != null) {
                    weatherInfo = mSogouAdapter.parseWeather(jsonResult);
                    DataPersistence.setStringData("weather_lastsrc", "sougou");
                    DataPersistence.setLongData("weather_lasttime", System.currentTimeMillis());
                }
            }

            if (!OSBuild.isZUIROM() && weatherInfo == null && mDumiAdapter != null) {
                Log.i(TAG, "request bd");
                JSONObject jsonResult = mDumiAdapter.requestNLU("今天天气怎么样");
                if (jsonResult != null) {
                    weatherInfo = mDumiAdapter.parseWeather(jsonResult);
                    DataPersistence.setStringData("weather_lastsrc", "baidu");
                    DataPersistence.setLongData("weather_lasttime", System.currentTimeMillis());
                }
            }

            if(!OSBuild.isZUIROM() && weatherInfo == null && mWenWenAdapter !=null){
                Log.i(TAG, "request ww");
                JSONObject jsonResult = mWenWenAdapter.requestNLU("今天天气");
                if (jsonResult != null) {
                    weatherInfo = mWenWenAdapter.parseWeather(jsonResult);
                    DataPersistence.setStringData("weather_lastsrc", "wenwen");
                    DataPersistence.setLongData("weather_lasttime", System.currentTimeMillis());
                }
            }

            Log.i(TAG, "request after");
            mInitState = STATE_READY;
            mLastTime = System.currentTimeMillis();
            // Null when every available source failed; the lock is released on return.
            return weatherInfo;
        }
    }

    /**
     * Needs only Sogou, so a build is requested only when Sogou is missing. It then sends a fixed
     * joke request and returns parseJoke's text, or null when Sogou is absent or the reply is
     * null.
     */
    public String updateJokeCard(int nluMode) {
        synchronized (mResetTimerSync) {
            String joke = null;

            if (mSogouAdapter == null) {
                initThirdPartyAdapter(nluMode);
                try {
                    mResetTimerSync.wait();
                } catch (Exception ex) {
                }
            }
            mInitState = STATE_USING;

            if (mSogouAdapter != null) {
                JSONObject jsonResult = mSogouAdapter.requestNLU("来一个笑话");
                if (jsonResult != null) {
                    joke = mSogouAdapter.parseJoke(jsonResult);
                }
            }
            mInitState = STATE_READY;
            mLastTime = System.currentTimeMillis();
            return joke;
        }
    }

    /**
     * Sends the caller's query to Sogou, building the adapters first if Sogou is missing, and
     * parses the reply's JSON text into a map. Any parse exception yields null.
     */
    public HashMap requestMusicList(int nluMode, String query) {
        synchronized (mResetTimerSync) {
            HashMap result = null;

            if (mSogouAdapter == null) {
                initThirdPartyAdapter(nluMode);
                try {
                    mResetTimerSync.wait();
                } catch (Exception ex) {
                }
            }
            mInitState = STATE_USING;

            if (mSogouAdapter != null) {
                JSONObject jsonResult = mSogouAdapter.requestNLU(query);
                if (jsonResult != null) {
                    try {
                        result = mSogouAdapter.parseMusicResult(jsonResult.toString());
                    } catch (Exception e) {
                    }
                }
            }
            // Restoring READY and refreshing mLastTime restarts the idle countdown after the
            // request.
            mInitState = STATE_READY;
            mLastTime = System.currentTimeMillis();
            return result;
        }
    }

}
