/*
 * Searches a fixed grid of audio link settings for one that carries data reliably. The search runs
 * on a daemon testing thread and reports to a CommTask listener through a handler on a second
 * daemon thread. For each combination, runTests asks openController for a usable sample rate,
 * tryOpenDevice for the device's parameter reply and tryExchangeDataOverall for repeated data
 * round trips, and it stops at the first combination that passes. The testing thread blocks in
 * waitForSignal while holding waitLock, and the controller's onParameter, onData and onError
 * callbacks set flags and wake it under that same lock. Progress, information and completion are
 * posted as messages, so the listener is only called on the handler thread.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.control.DebugLog;
import com.landicorp.robert.comm.setting.AudioCommParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * 音频通讯参数适配器,依次测试内部定义的参数组合
 */
public final class AudioCommAdapter extends CommTask<AudioCommParam> implements CCommController.Listener
{
    // / 调试用日志文件名
    private static final String LOG_FILE = "W-AudioCommAdapter.txt";

    // / 固定超时(毫秒).
    private static final int BASE_TIMEOUT = 3000;
    /**
     * Added to the device-open wait only until a device first answers a parameter request, because
     * runTests clears firstAttempt after that.
     */
    private static final int OPEN_TIMEOUT_EXTRA = 6000;

    // / 默认参数
    protected static final short DEFAULT_BUFFER_SIZE = 512;
    protected static final short DEFAULT_SYMBOL_LENGTH = 3675;

    // / 通讯控制器
    protected CCommController controller = null;

    // / 上下文
    protected Context context = null;

    // / 回调
    protected CommTask.Listener<AudioCommParam> callback = null;

    // / 测试线程
    protected CommAdaptThread adaptThread = null;

    // / 回调线程
    protected ListenHandler listenHandler = null;
    protected HandlerThread handlerThread = null;

    // / 线程锁
    protected Object lock = new Object();

    // / openDevice和exchangeData的错误码
    protected int errorCode = 0;

    // / 适配下来的通讯参数
    protected AudioCommParam param = new AudioCommParam();

    // / 测试结果(以成功率为键)
    protected TreeMap<Double, TestParam> testResults = new TreeMap<Double, TestParam>();

    // / 缓存(待发送的数据)
    protected List<byte[]> testPatterns = new ArrayList<byte[]>();
    /**
     * The three random frames are 512, 256 and 128 bytes, and testPatterns holds these same arrays
     * in that order, so the longest frame is tried first.
     */
    protected byte[] bufferLong = new byte[DEFAULT_BUFFER_SIZE];
    protected byte[] bufferMedium = new byte[DEFAULT_BUFFER_SIZE / 2];
    protected byte[] bufferShort = new byte[DEFAULT_BUFFER_SIZE / 4];

    // / 采样率,频率,延时,音源,发送音量(测试集合)
    protected List<Integer> sampleRates = new ArrayList<Integer>();
    /**
     * runTests uses frequencies as the receive baud, passes delays to setVoltage and repeatCounts
     * to setAudioSource. A full pass tries 2 x 2 x 3 x 5 = 60 combinations.
     */
    protected List<Integer> frequencies = new ArrayList<Integer>();
    protected List<Integer> delays = new ArrayList<Integer>();
    protected List<Integer> pauses = new ArrayList<Integer>();
    protected List<Integer> repeatCounts = new ArrayList<Integer>();
    protected List<Float> amplitudes = new ArrayList<Float>();

    // / 进度基数,用于判断每次测试结束时候的进度值
    protected int progressBase = 0;
    /**
     * progressStep is the progress room for one combination and progressMax the total, both worked
     * out in the constructor. progressBase moves on by progressStep after each failed combination.
     */
    protected int progressMax = 0;
    protected int progressStep = 0;

    // / 是否已经停止
    protected boolean interrupted = false;

    // / 多线程同步变量
    private boolean waiting = false;
    /**
     * waitLock guards waiting, paramReceived, dataReceived and errorCode. waiting is true only
     * while the testing thread is inside waitForSignal.
     */
    private Object waitLock = new Object();

    // / openDevice 和 exchangeData的返回值
    private boolean paramReceived = false;
    /**
     * Set by onParameter and onData and cleared by resetFlags before each request, so a flag left
     * over from an earlier round cannot count as a reply.
     */
    private boolean dataReceived = false;

    // / 初次打开设备时追加超时的标志
    private boolean firstAttempt = true;

    /**
     * 构造函数
     *
     * @param controller
     */
    public AudioCommAdapter(CCommController controller, Context context)
    {
        super();
        this.controller = controller;
        this.context = context;

        // A null context is rejected, while a null controller is replaced by a new
        // CCommControllerEx.
        if (this.context == null)
        {
            throw new IllegalArgumentException(
                    "AudioCommAdapter : constructor arguments are invalid ; context = " + context
            );
        }

        if (this.controller == null)
        {
            this.controller = new CCommControllerEx();
        }

        // / 初始化发送的数据,测试用
        Random rand = new Random(System.currentTimeMillis());
        // Seeded from the clock, so each adapter instance sends different random frames.
        rand.nextBytes(bufferLong);
        rand.nextBytes(bufferMedium);
        rand.nextBytes(bufferShort);
        testPatterns.clear();
        testPatterns.add(bufferLong);
        testPatterns.add(bufferMedium);
        testPatterns.add(bufferShort);

        // / 初始化OpenController测试参数
        sampleRates.add(44100);
        sampleRates.add(48000);
        sampleRates.add(22050);
        sampleRates.add(96000);
        sampleRates.add(50000);
        sampleRates.add(32000);
        sampleRates.add(47250);
        sampleRates.add(50400);

        // / 初始化OpenDevice测试参数
        frequencies.add(3675);
        frequencies.add(1837);
        frequencies.add(918);

        // / 初始化ExchangeData测试参数
        delays.add(1000);
        delays.add(3300);
        delays.add(250);
        delays.add(60);
        delays.add(15);

        // / 初始化SendAckData测试参数
        repeatCounts.add(1);
        repeatCounts.add(6);
        amplitudes.add(1.0f);
        amplitudes.add(0.2f);

        // / 初始化进度参数
        progressBase = 0;
        // With 3 patterns each given 20 exchange steps plus 1 for opening the controller and 1 for
        // opening the device, progressStep is 3 x 22 = 66. Over 3 x 5 x 2 x 2 = 60 combinations,
        // progressMax is 60 x 66 + 1 = 3961.
        progressStep = (testPatterns.size()) * (20 + 1 + 1);
        progressMax =
                (frequencies.size()) * (delays.size()
                ) * (repeatCounts.size())
                        * (amplitudes.size())
                        * progressStep
                        + 1;
    }

    // / 等待信号,被唤醒返回true,超时返回false
    private boolean waitForSignal(long timeout)
    {
        // Returns true only when wakeWaiter cleared waiting before the deadline. A wake-up that
        // leaves waiting set, such as a spurious one or an interrupt, goes round the loop again.
        // Callers already hold waitLock, so wait() is what releases it and lets the listener
        // callbacks in.
        boolean signaled = false;

        synchronized (waitLock)
        {
            waiting = true;
            long start = System.currentTimeMillis();

            do
            {
                try
                {
                    waitLock.wait(timeout);

                    // The elapsed check comes first, so a wake-up right at the deadline is still
                    // reported as a timeout.
                    if (System.currentTimeMillis() - start >= timeout)
                    {
                        waiting = false;
                        return signaled;
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            while (waiting);
            // 这里如果waiting==false就退出循环

            signaled = true;
        }

        return signaled;
    }

    // / 唤醒休眠线程
    private void wakeWaiter()
    {
        synchronized (waitLock)
        {
            // Clearing waiting is what makes waitForSignal report a signal; notify alone would
            // only send it round its loop again. stopThreads also calls this to release a blocked
            // wait.
            waiting = false;
            waitLock.notify();
        }
    }

    // / 重置所有的成员到初始状态
    @SuppressWarnings("unused")
    private void resetState()
    {
        // / 初始化发送的数据,测试用
        Random rand = new Random(System.currentTimeMillis());
        rand.nextBytes(bufferLong);
        rand.nextBytes(bufferMedium);
        rand.nextBytes(bufferShort);
        testPatterns.clear();
        testPatterns.add(bufferLong);
        testPatterns.add(bufferMedium);
        testPatterns.add(bufferShort);

        // / 初始化OpenController测试参数
        sampleRates.add(44100);
        sampleRates.add(48000);
        sampleRates.add(22050);
        sampleRates.add(96000);
        sampleRates.add(50000);
        sampleRates.add(32000);
        sampleRates.add(47250);
        sampleRates.add(50400);

        // / 初始化OpenDevice测试参数
        frequencies.add(3675);
        frequencies.add(1837);
        frequencies.add(918);

        // / 初始化ExchangeData测试参数
        delays.add(1000);
        delays.add(3300);
        delays.add(250);
        delays.add(60);
        delays.add(15);

        // / 初始化SendAckData测试参数
        repeatCounts.add(1);
        repeatCounts.add(6);
        amplitudes.add(1.0f);
        amplitudes.add(0.2f);

        // / 初始化进度参数
        progressBase = 0;
        progressStep = (testPatterns.size()) * (20 + 1 + 1);
        progressMax =
                (frequencies.size()) * (delays.size()
                ) * (repeatCounts.size())
                        * (amplitudes.size())
                        * progressStep
                        + 1;
    }

    /**
     * 设置回调并启动适配线程(测试线程运行中时返回false)
     */
    @Override
    public final synchronized boolean start(CommTask.Listener<AudioCommParam> callback)
    {
        boolean ret = true;

        // This stores the callback and launches a run, and a new callback is refused while a run
        // is alive. A run is launched only when a callback is set and controller and context exist.
        if (adaptThread != null && adaptThread.isAlive())
        {
            ret = false;
        }
        else
        {
            // Returns true here even when nothing is launched because callback is null. A null
            // callback also makes the handler drop later messages.
            this.callback = callback;

            if (callback != null && controller != null && context != null)
            {
                startThreads();
            }
        }

        return ret;
    }

    /**
     * 适配线程运行中时返回true
     */
    @Override
    public final synchronized boolean isRunning()
    {
        return adaptThread != null && adaptThread.isAlive();
    }

    /**
     * 停止适配器
     */
    @Override
    public final synchronized void stop()
    {
        stopThreads();
    }

    // 启动回调线程和测试线程
    private synchronized void startThreads()
    {
        // Run state is reset first so results and progress from a previous run do not carry over.
        // getLooper waits until the handler thread's looper exists, so listenHandler is ready
        // before the testing thread posts to it.
        interrupted = false;
        testResults.clear();
        progressBase = 0;

        // 启动回调线程
        handlerThread = new HandlerThread("Robert.AudioCommAdapter" + ".CommAdaptListenHandlerThread");
        handlerThread.setDaemon(true);
        handlerThread.start();

        listenHandler = new ListenHandler(handlerThread.getLooper());

        // 启动测试线程
        adaptThread = new CommAdaptThread();
        adaptThread.setDaemon(true);
        adaptThread.start();
    }

    // 停止回调线程和测试线程
    protected final synchronized void stopThreads()
    {
        // interrupted is set before the waiter is woken. The released testing thread then sees the
        // flag at its next check and soon unwinds with -2.
        interrupted = true;
        wakeWaiter();

        if (handlerThread != null)
        {
            // Quitting the looper ends the handler thread, and any messages still queued are
            // dropped.
            handlerThread.getLooper().quit();
            handlerThread = null;
        }

        if (adaptThread != null)
        {
            // The join is skipped on the testing thread itself, which could never finish while
            // waiting for itself. Otherwise the caller waits up to 20 seconds for the run to end.
            if (Thread.currentThread().getId() != adaptThread.getId() && adaptThread.isAlive())
            {
                try
                {
                    adaptThread.join(20 * 1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            adaptThread = null;
        }

        if (testResults != null)
        {
            testResults.clear();
        }
    }

    // 打开CommController(根据sendBaud得到最合适的采样率)
    private int openController(AudioCommParam param)
    {
        // Tries each listed rate in order and returns 0 at the first one the controller opens
        // with, -2 if interrupted, or -1 if none works. Rates under four times the send baud are
        // skipped by integer division: with a send baud of 11025, 44100 gives 4 and is tried,
        // while 32000 gives 2 and is skipped.
        int result = -1;

        for (int item : sampleRates)
        {
            if (interrupted)
            {
                return -2;
            }

            // 采样率至少为发送波特率的4倍
            if ((item / param.getSendBaud()) < 4)
            {
                continue;
            }

            // 打开控制器并测试采样率可用性
            param.setPlaySampleRate(item);
            param.setRecordSampleRate(item);

            listenHandler.sendInformation("Try open controller.", param.copy());
            result = controller.open(param, context, this);

            if (result != 0)
            {
                continue;
            }

            // 如果成功打开就得到这个采样率
            listenHandler.sendInformation("Open controller success.", param.copy());
            DebugLog.getInstance().log(LOG_FILE, "try open success." + item);

            // 将不同采样率无效化以不影响下次测试
            sampleRates.clear();
            sampleRates.add(item);
            result = 0;
            break;
        }

        if (result != 0)
        {
            listenHandler.sendInformation("Open controller failure.", param.copy());
            result = -1;
        }

        return result;
    }

    /**
     * Called under waitLock just before each request, so only replies to that request are counted.
     */
    private void resetFlags()
    {
        paramReceived = false;
        dataReceived = false;
        errorCode = 0;
    }

    // 按波特率计算length长度数据的传输时间(毫秒)
    private static int calcTimeout(int baud, int length)
    {
        // Example: 64 bytes at 3675 baud gives ((74 x 11) + 46) x 1000 / 3675 = 860000 / 3675 =
        // 234 ms after integer division.
        return ((length + 10) * 11 + 46) * 1000 / baud;
    }

    // / 计算发送接收的最大超时时长(发送方向 + 接收方向 + 固定超时)
    private static int tryOpenController(AudioCommParam param, int length)
    {
        // Adds a length-byte frame and an 8-byte frame in each direction to BASE_TIMEOUT. Example:
        // with both bauds at 3675 and length 64, each direction is 234 + 66 = 300 ms, so the
        // result is 300 + 300 + 3000 = 3600 ms.
        int value = 0;
        short recvBaud = param.getRecvBaud();
        short sendBaud = param.getSendBaud();

        int frame_send =
                calcTimeout(sendBaud, length)
                        + calcTimeout(sendBaud, 8);
        int frame_recv =
                calcTimeout(recvBaud, length)
                        + calcTimeout(recvBaud, 8);
        value = frame_send + frame_recv + BASE_TIMEOUT;

        return value;
    }

    // 尝试打开设备
    private int tryOpenDevice(AudioCommParam param)
    {
        // Returns 0 once the device answers the parameter request in time, -2 when interrupted or
        // when sendParameter reports -10, and -1 otherwise. With the 3600 ms example above, the
        // first attempt waits 3600 + 6000 = 9600 ms.
        DebugLog.getInstance().log(LOG_FILE, "tryOpenDevice");

        int timeout = tryOpenController(param, 64);

        if (firstAttempt)
        {
            timeout += OPEN_TIMEOUT_EXTRA;
        }

        DebugLog.getInstance().log(LOG_FILE, "Calc OpenDevice Wait Timeout = " + timeout);

        // waitLock is held from the request through the wait. A reply that arrives before wait()
        // starts therefore blocks in onParameter until the lock is released, instead of being
        // lost.
        synchronized (waitLock)
        {
            listenHandler.sendInformation("Try open device.", param);

            if (controller.isOpen())
            {
                if (interrupted)
                {
                    DebugLog.getInstance().log(LOG_FILE, "tryOpenDevice but Interrupted.");
                    return -2;
                }

                resetFlags();
                DebugLog.getInstance().log(LOG_FILE, "tryOpenDevice SendParameter.");
                int cc = controller.sendParameter();

                if (cc != 0)
                {
                    if (cc == -10)
                    {
                        DebugLog.getInstance().log(LOG_FILE, "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
                        return -2;
                    }

                    DebugLog.getInstance().log(LOG_FILE, "tryOpenDevice SendParameter fail...");

                    return -1;
                }

                DebugLog.getInstance().log(LOG_FILE, "tryOpenDevice wait result.");

                if (!waitForSignal(timeout))
                {
                    DebugLog.getInstance().log(LOG_FILE, "tryOpenDevice waitfor timeout...");
                }

                DebugLog.getInstance().log(LOG_FILE, "tryOpenDevice wait result = " + paramReceived);

                if (paramReceived)
                {
                    listenHandler.sendInformation("Open device success.", param.copy());

                    return 0;
                }
            }
            else
            {
                DebugLog.getInstance().log(LOG_FILE, "tryOpenDevice is not opened...");
                return -1;
            }
        }

        // Only a wait that ends without a reply reaches this message; the earlier -1 returns skip
        // it.
        listenHandler.sendInformation("Open device failure.", param.copy());

        return -1;
    }

    // 尝试通信数据
    private int tryExchangeData(byte[] buffer, int timeout)
    {
        // Returns 0 when data came back, sendData's own code when sending fails, -7 when the
        // controller is not open, or the onError code. It returns -3000 on timeout, on
        // interruption, or on a wake-up that brought neither data nor an error.
        int result = -3000;

        synchronized (waitLock)
        {
            if (controller.isOpen())
            {
                if (interrupted)
                {
                    return result;
                }

                resetFlags();
                int cc = controller.sendData(buffer);

                if (cc != 0)
                {
                    result = cc;
                }
                else
                {
                    if (!waitForSignal(timeout))
                    {
                        DebugLog.getInstance().log(LOG_FILE, "tryExchangeData waitfor timeout..." + timeout);
                    }
                    else if (dataReceived)
                    {
                        result = 0;
                    }
                    else if (errorCode != 0)
                    {
                        result = errorCode;
                    }
                }
            }
            else
            {
                result = -7;
            }
        }
        return result;
    }

    // 尝试通信循环
    private int tryExchangeDataTest(byte[] sendData, TestParam test)
    {
        // Sends sendData up to MAX_TESTS times and returns 0, -1 or -2. The same TestParam is
        // reset and reused for every frame, so entries stored in testResults are copies.
        test.reset();

        int result = 0;
        int timeout = tryOpenController(test.param, sendData.length);

        DebugLog.getInstance().log(LOG_FILE, "Calc ExchangeData Wait Timeout = " + timeout);

        int count = 0;

        do
        {
            result = tryExchangeData(sendData, timeout);
            count++;

            // 更新测试进度
            listenHandler.sendProgress(progressBase + count, progressMax);

            // 强制停止在此完成
            if (interrupted)
            {
                return -2;
            }
            else if (result == -9 || result == -10)
            {
                // -9 and -10 end the whole search, not just this frame, because -2 is passed up
                // unchanged through tryExchangeDataOverall and runTests.
                return -2;
            }
            else if (result == 0)
            {
                test.successCount++;
            }

            test.totalCount++;
            test.successRate = (double) test.successCount / (double) test.totalCount;

            double possibleRate;
            double possibleRateMin;
            {
                // maxPossibleSuccess assumes every remaining round succeeds, and possibleRateMin
                // assumes none does. Example: after 10 rounds with 7 successes, possibleRate = (20
                // - 10 + 7) / 20 = 0.85 and possibleRateMin = 7 / 20 = 0.35.
                int maxPossibleSuccess = (TestParam.MAX_TESTS - test.totalCount + test.successCount);
                possibleRate = (double) maxPossibleSuccess / (double) TestParam.MAX_TESTS;
                possibleRateMin = (double) test.successCount / (double) TestParam.MAX_TESTS;
            }

            // 持续出错快速检测
            if (0 == test.successCount && test.totalCount >= TestParam.MIN_FAILURES)
            {
                DebugLog.getInstance().log(LOG_FILE, "tryExchangeDataTest : test continue failure");
                return -1;
            }

            // 通信不稳定快速筛选
            if (test.totalCount >= TestParam.MIN_TESTS_FOR_EARLY_EXIT)
            {
                if (possibleRateMin >= TestParam.SUCCESS_RATE)
                {
                    DebugLog.getInstance().log(LOG_FILE, "tryExchangeDataTest : test success early and new param = " + test.toString());
                    testResults.put(test.successRate, test.copy());
                    return 0;
                }
                else if (possibleRate < TestParam.SUCCESS_RATE)
                {
                    // Entries are keyed by success rate. A failed result only replaces an
                    // equal-rate entry that came from fewer rounds, while a pass at the same rate
                    // always overwrites.
                    TestParam maxTest = testResults.get(test.successRate);

                    if (maxTest != null)
                    {
                        if (maxTest.totalCount < test.totalCount)
                        {
                            testResults.put(test.successRate, test.copy());
                            DebugLog.getInstance().log(LOG_FILE, "tryExchangeDataTest : fail but higher rate param = " + test.toString());
                        }
                    }
                    else
                    {
                        testResults.put(test.successRate, test.copy());
                        DebugLog.getInstance().log(LOG_FILE, "tryExchangeDataTest : fail but first rate param  = " + test.toString());
                    }

                    DebugLog.getInstance().log(LOG_FILE, "tryExchangeDataTest : test fail and new param = " + test.toString());
                    return -1;
                }

                // 注意如果成功率在中间值附近波动,则不会进行提前结束而是会将测试完成到最后
            }
        }
        while (test.totalCount < TestParam.MAX_TESTS);

        testResults.put(test.successRate, test.copy());

        if (test.successRate >= TestParam.SUCCESS_RATE)
        {
            DebugLog.getInstance().log(LOG_FILE, "tryExchangeDataTest : test max count for success and new param = " + test.toString());
            result = 0;
        }
        else
        {
            DebugLog.getInstance().log(LOG_FILE, "tryExchangeDataTest : test mac count for failure and new param = " + test.toString());
            result = -1;
        }

        return result;
    }

    // 尝试通信
    private int tryExchangeDataOverall(AudioCommParam param)
    {
        // Tries the 512, 256 and 128 byte frames in turn, setting the frame length to match. 0 or
        // -2 stops at once, -1 moves on to the next shorter frame, and the last frame's result is
        // returned.
        int result_test = 0;
        TestParam test = new TestParam();

        for (byte[] sendData : testPatterns)
        {
            param.setFrameLength((short) sendData.length);
            test.param = param.copy();

            listenHandler.sendInformation("Try test exchange data.", param.copy());

            result_test = tryExchangeDataTest(sendData, test);

            // 更新测试进度
            listenHandler.sendProgress(progressBase + TestParam.MAX_TESTS, progressMax);

            switch (result_test)
            {
                case 0:
                    listenHandler.sendInformation("Test exchange data success," + test.toString(), test.param.copy());
                    return result_test;

                case -1:
                    listenHandler.sendInformation("Test exchange data fail," + test.toString(), test.param.copy());
                    break;

                case -2:
                    listenHandler.sendInformation("Test exchange data interrupted," + test.toString(), test.param.copy());
                    return result_test;

                default:
                    DebugLog.getInstance()
                            .log(LOG_FILE, "tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + result_test);
                    break;
            }
        }

        return result_test;
    }

    // 开始适配参数
    protected final int runTests()
    {
        // Returns 0 at the first combination that passes all three stages, -2 as soon as a stage
        // is interrupted, and otherwise -1. firstAttempt is set again for each run, so the first
        // device open of a run gets the extra wait.
        int result = -1;
        firstAttempt = true;

        for (float amp : amplitudes)
        {
            for (int repeat : repeatCounts)
            {
                for (int baud : frequencies)
                {
                    for (int pause : delays)
                    {
                        // 依次设置发送音量,音源,接收波特率,延时和帧长度
                        param.setSendVolume(amp);
                        param.setAudioSource(repeat);
                        param.setRecvBaud((short) baud);
                        param.setVoltage((short) pause);
                        param.setFrameLength(DEFAULT_BUFFER_SIZE);

                        // 测试采样率
                        result = openController(param);

                        // 更新测试进度
                        listenHandler.sendProgress(progressBase + 1, progressMax);

                        if (result == 0)
                        {
                            result = tryOpenDevice(param);

                            // 更新测试进度
                            listenHandler.sendProgress(progressBase + 1 + 1, progressMax);

                            if (result == 0)
                            {
                                // 测试成功重置初次测试的标识
                                firstAttempt = false;

                                result = tryExchangeDataOverall(param);

                                if (result == 0)
                                {
                                    return 0;
                                }
                            }
                        }

                        // 测试失败也需要更新进度
                        progressBase += progressStep;
                        // 更新测试进度
                        listenHandler.sendProgress(progressBase, progressMax);

                        // 被中断时退出
                        if (-2 == result)
                        {
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * CCommController.Listener.onParameter
     */
    @Override
    public final void onParameter(byte[] param)
    {
        DebugLog.getInstance().log(LOG_FILE, "onParameter");

        synchronized (waitLock)
        {
            // Replies that come while no wait is in progress, such as after a timeout, are
            // dropped.
            if (waiting)
            {
                paramReceived = true;
                wakeWaiter();

                DebugLog.getInstance().log(LOG_FILE, "onParameter len = " + param.length);
            }
        }
    }

    /**
     * CCommController.Listener.onData
     */
    @Override
    public final void onData(byte[] buffer)
    {
        DebugLog.getInstance().log(LOG_FILE, "onData");

        synchronized (waitLock)
        {
            if (waiting)
            {
                dataReceived = true;
                wakeWaiter();

                DebugLog.getInstance().log(LOG_FILE, "onData len = " + buffer.length);
            }
        }
    }

    /**
     * CCommController.Listener.onCancel
     */
    @Override
    public final void onCancel(byte[] data)
    {
        DebugLog.getInstance().log(LOG_FILE, "onCancel");
    }

    /**
     * CCommController.Listener.onShutdown
     */
    @Override
    public final void onShutdown(byte[] data)
    {
        DebugLog.getInstance().log(LOG_FILE, "onShutdown");
    }

    /**
     * CCommController.Listener.onMessage
     */
    @Override
    public final void onMessage(byte[] msg)
    {
        DebugLog.getInstance().log(LOG_FILE, "onMessage");
    }

    /**
     * CCommController.Listener.onError
     */
    @Override
    public final void onError(int code, String message)
    {
        DebugLog.getInstance().log(LOG_FILE, "onError");

        synchronized (waitLock)
        {
            // Unlike onParameter and onData, this stores the code and wakes even when no wait is
            // active. resetFlags clears the code before the next request.
            errorCode = code;
            wakeWaiter();

            DebugLog.getInstance().log(LOG_FILE, "onError - code = " + code + " " + message);
        }
    }

    /**
     * CCommController.Listener.onDevicePlugged
     */
    @Override
    public final void onDevicePlugged()
    {
        DebugLog.getInstance().log(LOG_FILE, "onDevicePlugged");
    }

    /**
     * CCommController.Listener.onDeviceUnplugged
     */
    @Override
    public final void onDeviceUnplugged()
    {
        DebugLog.getInstance().log(LOG_FILE, "onDeviceUnplugged");
    }

    /**
     * CCommController.Listener.onSend
     */
    @Override
    public final void onSend(byte type)
    {
        DebugLog.getInstance().log(LOG_FILE, "onSend type = " + type);
    }

    /**
     * Holds one frame's counters and a snapshot of its settings. copy copies the counters through
     * super.clone and then copies param too, so stored results keep their own settings.
     */
    private final class TestParam implements Cloneable
    {
        // / 在成功率过低或已足够高的情况下提前停止测试
        public static final double SUCCESS_RATE = 0.90f;
        public static final int MIN_TESTS_FOR_EARLY_EXIT = 10;
        public static final int MAX_TESTS = 20;
        public static final int MIN_FAILURES = 3;

        public int successCount = 0;
        public int totalCount = 0;
        public double successRate = 0;
        public AudioCommParam param = new AudioCommParam();

        @Override
        public final Object clone() throws CloneNotSupportedException
        {
            return copy();
        }

        @Override
        public final String toString()
        {
            String result = super.toString();

            result += " { successCount = " + successCount + " totalCount = " + totalCount + " successRate = " + successRate;

            if (param != null)
            {
                result += param.toString();
            }

            result += " } ";

            return result;
        }

        public final TestParam copy()
        {
            TestParam clone = null;

            try
            {
                clone = (TestParam) super.clone();

                if (param != null)
                {
                    clone.param = param.copy();
                }
                else
                {
                    clone.param = null;
                }
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
                DebugLog.getInstance()
                        .log(LOG_FILE, "TestParam clone throw CloneNotSupportedException : " + e.getMessage());
                clone = null;
            }

            return clone;
        }

        public final void reset()
        {
            successCount = 0;
            totalCount = 0;
            successRate = 0;
        }
    }

    // 测试线程
    protected final class CommAdaptThread extends Thread
    {
        @Override
        public final void run()
        {
            super.run();

            // lock is held for the whole run and its final reports, and nothing else in this class
            // takes it.
            synchronized (lock)
            {
                Date start = new Date();
                int result = runTests();
                Date now = new Date();
                // Example: 3723045 ms elapsed gives 1:2:3.45 in the information message; the
                // fields are not zero-padded.
                long elapsed = now.getTime() - start.getTime();
                long seconds = elapsed / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long ms = elapsed % 1000;
                seconds %= 60;
                minutes %= 60;
                hours %= 60;

                StringBuilder elapsedTime = new StringBuilder();

                elapsedTime.append("Elapse time : ");
                elapsedTime.append(hours);
                elapsedTime.append(":");
                elapsedTime.append(minutes);
                elapsedTime.append(":");
                elapsedTime.append(seconds);
                elapsedTime.append(".");
                elapsedTime.append(ms);

                switch (result)
                {
                    case -2:
                        listenHandler.sendInformation(elapsedTime.toString(), new AudioCommParam());
                        listenHandler.sendComplete(-2, new AudioCommParam());
                        break;

                    case -1:
                        listenHandler.sendInformation(elapsedTime.toString(), new AudioCommParam());
                        listenHandler.sendProgress(progressMax, progressMax);
                        listenHandler.sendComplete(-1, new AudioCommParam());
                        break;

                    case 0:
                    {
                        // Failed entries are stored at no more than 17 / 20 = 0.85 and passing
                        // ones at no less than 18 / 20 = 0.9, so the highest key is the
                        // combination that passed.
                        TestParam best = testResults.get(testResults.lastKey());

                        listenHandler.sendInformation(elapsedTime.toString(), best.param);
                        listenHandler.sendProgress(progressMax, progressMax);
                        listenHandler.sendComplete(0, best.param);
                        break;
                    }

                    default:
                        DebugLog.getInstance()
                                .log(LOG_FILE, "CommAdaptThread : overallTestTask return unknow code : " + result);
                        break;
                }

                // Posted after the completion message, so the listener gets the result before the
                // handler thread runs stopThreads and tears both threads down.
                listenHandler.sendStop();
            }
        }
    }

    // / 回调消息处理
    protected final class ListenHandler extends Handler
    {
        public static final int WHAT_PROGRESS = 0;
        public static final int WHAT_INFO = 1;
        public static final int WHAT_COMPLETE = 2;
        public static final int WHAT_STOP = 3;

        public ListenHandler(Looper looper)
        {
            super(looper);
        }

        public final void sendProgress(int progress, int progressMax)
        {
            // The progress value and the maximum travel in arg1 and arg2 of a message handled on
            // the handler thread.
            obtainMessage(WHAT_PROGRESS, progress, progressMax).sendToTarget();
        }

        public final void sendInformation(String message, AudioCommParam param)
        {
            // The message object is a two-item list, text then settings, which WHAT_INFO unpacks
            // by position.
            List<Object> info = new ArrayList<Object>(2);
            info.add(message);
            info.add(param);
            obtainMessage(WHAT_INFO, info).sendToTarget();
        }

        public final void sendComplete(int reason, AudioCommParam param)
        {
            obtainMessage(WHAT_COMPLETE, reason, 0, param).sendToTarget();
        }

        public final void sendStop()
        {
            obtainMessage(WHAT_STOP).sendToTarget();
        }

        @Override
        public final void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Locking the adapter keeps callback delivery from overlapping start and stop, which
            // lock it too. With no callback set, the message is dropped.
            synchronized (AudioCommAdapter.this)
            {
                if (callback == null)
                {
                    return;
                }

                switch (msg.what)
                {
                    case WHAT_PROGRESS: {
                        // Example: arg1 66 and arg2 3961 give about 0.017. A ratio above 1.0 is
                        // logged and clamped to 1.0.
                        double rate = msg.arg1 / (double) msg.arg2;
                        if (rate > 1.0) {
                            DebugLog.getInstance()
                                    .log(LOG_FILE, "CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = " + rate);
                            rate = 1.0;
                        }
                        callback.onProgress(rate);
                    }
                    break;

                    case WHAT_INFO:
                        // Exceptions from the listener or from a malformed message are caught and
                        // logged here; the progress case has no such catch.
                        try {
                            @SuppressWarnings("unchecked")
                            List<Object> list = (List<Object>) msg.obj;
                            if (list != null) {
                                String info = (String) list.get(0);
                                AudioCommParam param = (AudioCommParam) list.get(1);
                                callback.onInformation(info, param);
                            }
                        } catch (Exception e) {
                            DebugLog.getInstance()
                                    .log(LOG_FILE, "CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = " + e.getMessage());
                        }
                        break;

                    case WHAT_COMPLETE:
                        try {
                            AudioCommParam param = (AudioCommParam) msg.obj;
                            callback.onComplete(msg.arg1, param);
                        } catch (Exception e) {
                            DebugLog.getInstance().log(LOG_FILE, "CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = " + e.getMessage());
                        }
                        break;

                    case WHAT_STOP:
                        // Runs on the handler thread, not the testing thread, so stopThreads waits
                        // up to 20 seconds for the run to finish and then quits this looper.
                        stopThreads();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
