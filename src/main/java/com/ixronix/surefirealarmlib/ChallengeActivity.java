/*
 * Runs the challenge a user must pass to silence a ringing alarm, or a test run of one. The
 * challenge is one of five kinds: a memory grid, a reflex tap, a shake meter, or one of two
 * arithmetic puzzles, chosen from the current alarm's scale settings. onCreate reads the
 * difficulty and the round count, then builds the chosen layout and its listeners. onResume
 * restarts whatever delayed step onPause cancelled, and each round won lowers playsLeft until
 * exitChallenge stops the bound AlarmService and records the dismissal. Most user actions restart
 * a 30 second idle timer whose expiry hands control back to AlarmActivity. Game steps run on
 * handler, while the idle timer and volume lowering run on lowerVolumeHandler, so clearing one
 * does not cancel the other.
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.AlarmMaster.alarmActivityShouldBeRunning;
import static com.ixronix.surefirealarmlib.AlarmMaster.wakeLockOff;
import static com.ixronix.surefirealarmlib.AlarmMaster.wakeLockOn;
import static com.ixronix.surefirealarmlib.Settings.currTheme;
import static com.ixronix.surefirealarmlib.Settings.dout;
import static com.ixronix.surefirealarmlib.Settings.dsection;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronix.surefirealarmlib.Settings.AlarmTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmsT;
import com.ixronix.surefirealarmlib.Settings.ChallengeDiffT;
import com.ixronix.surefirealarmlib.Settings.ChallengeLengthT;
import com.ixronix.surefirealarmlib.Settings.ChallengeTypeT;
import com.ixronix.surefirealarmlib.Settings.GeneralT;
import com.ixronix.surefirealarmlib.Settings.OnOffT;
import com.ixronix.surefirealarmlib.Settings.ScalesT;
import com.ixronix.surefirealarmlib.Settings.ShowIconT;

import java.lang.reflect.Array;

public class ChallengeActivity extends Activity implements SensorEventListener {

	Context context;
	Settings settings;

	TableRow[] memoryRows = new TableRow[5];

	/**
	 * Memory grid cells indexed [y][x] and filled from ivCardResource; only the top-left maxRows
	 * by maxRows block is shown and clickable.
	 */
	ImageView[][] ivCard;

	final int ABSOLUTE_MAX_ROWS = 5;
	/**
	 * Side length of the active memory grid: 4, or 3 at the easiest and 5 at the hardest
	 * difficulty.
	 */
	int maxRows;

	/**
	 * Carries the idle timer and the delayed volume lowering, kept apart from handler so that
	 * clearing game steps in playReflex leaves the idle timer running.
	 */
	Handler lowerVolumeHandler = new Handler();
	/**
	 * Carries every delayed game step: memory flashes, reflex waits, shake redraws and the math
	 * message resets.
	 */
	Handler handler = new Handler();
	Runnable returnRunnable = null;
	/**
	 * Rounds still to win; saved across recreation and shown as progress against
	 * originalPlaysLeft.
	 */
	int playsLeft;
	int originalPlaysLeft;
	/**
	 * Scheduled disable time of the alarm, read from AlarmMaster at creation and used by
	 * exitChallenge when it records lastDisableTime.
	 */
	long alarmDisableTime;
	TextView tvPlaysLeft;
	int alarmNum;
	int scaleNum;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, which is why the key and
	 * volume paths check it before use.
	 */
	public AlarmService boundService;
	/**
	 * Cells of the current memory sequence in flash order; entry i holds the x and y of the i-th
	 * flashed cell.
	 */
	int[] flashSequencePlayedX;
	int[] flashSequencePlayedY;
	/**
	 * While flashing, how many cells have been shown so far; while taking input, how many taps
	 * have matched the sequence so far.
	 */
	int numFlashed;
	/**
	 * Sequence length, set to maxRows minus one.
	 */
	int numFlashes;
	long flashTime;
	/**
	 * True from the end of a memory sequence until a wrong tap or the end of the round; taps
	 * outside that window only restart the idle timer.
	 */
	boolean acceptingInput;
	Runnable showSequence;
	Settings.ChallengeTypeT challengeType;
	Integer[] scaleIcons;

	/**
	 * Digits the user dials for the answer, each kept in 0..9 by the wrapping up and down buttons.
	 */
	int hundreds = 0;
	int tens = 0;
	int ones = 0;
	TextView tvHundreds;
	TextView tvTens;
	TextView tvOnes;
	TextView tvEquation;
	ImageView ivHundredsUp, ivTensUp, ivOnesUp, ivHundredsDn, ivTensDn,
			ivOnesDn;
	TextView tvTryAgain;
	/**
	 * Sum or product that the dialled digits must equal; set by newMathQuestion.
	 */
	int answer;
	/**
	 * False for 2 s after a wrong answer; during that time the Solve button does nothing.
	 */
	boolean isPlayingMath = true;

	Button bSolve;

	/**
	 * Resource ids of the 5 by 5 memory grid, read as ivCardResource[y][x].
	 */
	Integer[][] ivCardResource = { { R.id.imageView11, R.id.imageView21,
			R.id.imageView31, R.id.imageView41, R.id.imageView51 },

	{ R.id.imageView12, R.id.imageView22, R.id.imageView32, R.id.imageView42,
			R.id.imageView52 },

	{ R.id.imageView13, R.id.imageView23, R.id.imageView33, R.id.imageView43,
			R.id.imageView53 },

	{ R.id.imageView14, R.id.imageView24, R.id.imageView34, R.id.imageView44,
			R.id.imageView54 },

	{ R.id.imageView15, R.id.imageView25, R.id.imageView35, R.id.imageView45,
			R.id.imageView55 } };

	/**
	 * Bundle keys for the state kept across activity recreation.
	 */
	static final String PLAYS_LEFT = "playsLeft";
	static final String CHALLENGE_TYPE = "challengeType";
	int screenWidth;
	int screenHeight;
	int screenSmall;

	/**
	 * Phase of a reflex round: waiting or showing the icon (getReady), lost, or won; pending posts
	 * check it before acting.
	 */
	enum ReflexStateT {
		getReady, failed, won
	};

	ReflexStateT reflexState = ReflexStateT.getReady;
	/**
	 * Reflex timing in ms: the icon appears after a random delay between waitMinTime and
	 * waitMaxTime, and a tap more than tooSlowTime after it appears loses.
	 */
	long tooSlowTime;
	long waitMaxTime;
	long waitMinTime;
	/**
	 * 0 (xeasy) to 4 (xhard), mapped from the scale's challenge difficulty.
	 */
	int difficulty;
	/**
	 * For equation puzzles addA+addB split the first factor and addC+addD split the second; for
	 * addition puzzles add1 and add2 are the two terms.
	 */
	int addD;
	int addA;
	int addB;
	int add1;
	int add2;
	int length;
	int addC;
	/**
	 * Upper bounds for the two generated numbers, and whether the answer can need a hundreds
	 * digit; a maxAnswerDigits of 2 hides the hundreds column.
	 */
	int maxAdd1;
	int maxAdd2;
	int maxAnswerDigits;
	RelativeLayout reflexLayout;
	TextView tvInstructions;
	ImageView ivMain;
	ImageView ivBar;
	/**
	 * Shake meter level as a fraction of barMaxHeight, kept between 0 and 1 and drawn as the bar's
	 * pixel height.
	 */
	float barHeight;
	/**
	 * removePerRedraw is taken off barHeight on every 200 ms redraw; addPerShake scales each
	 * measured jolt before it is added.
	 */
	float removePerRedraw;
	float addPerShake;
	/**
	 * Display height read in onResume, used as the pixel height of a full bar.
	 */
	int barMaxHeight;
	TextView tvGetReady;
	String equation;
	/**
	 * Connection to AlarmService; isBound stops doUnbindService from unbinding when there is no
	 * active bind.
	 */
	private ServiceConnection connection;
	boolean isBound;
	/**
	 * Binds with BIND_AUTO_CREATE, and boundService arrives asynchronously through
	 * AlarmServiceConnection. isBound is set at once rather than on connect, so onDestroy unbinds
	 * even if the connection never completed.
	 */
	void doBindService()
    {
		connection = new AlarmServiceConnection();
		bindService(new Intent(context, AlarmService.class), connection, Context.BIND_AUTO_CREATE);
		isBound = true;
    }
	
	/**
	 * Unbinds at most once per bind; called from onDestroy.
	 */
	void doUnbindService()
    {
		if(isBound)
		{
			unbindService(connection);
			isBound = false;
		}
	}
	
	/**
	 * Reads the alarm's or the test's scale, binds the service, lets the window show over the lock
	 * screen and keep the screen on, then builds the chosen challenge. Memory and reflex start
	 * their first round here, while shake waits for onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Theme must be set before super.onCreate and setContentView so that it styles the
		// inflated layouts.
		setTheme(Settings.themeIDFull[Settings.currTheme.ordinal()]);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		
		IntroActivity.initializeApp(getApplicationContext(), false, true, true);
		
		dsection("Challenge Activity");
		acceptingInput = false;
		context = getApplicationContext();
		settings = IntroActivity.settings;
		alarmNum = AlarmMaster.currAlarm;
		alarmDisableTime = AlarmMaster.timeToDisableAlarm[alarmNum];
		Bundle extras = getIntent().getExtras();
		// Test runs take the scale from the extras; real alarms store a 1-based scale number in
		// the alarm settings, hence the minus one.
		boolean isTest = extras.getBoolean("ISTEST");
		if (isTest) {
			scaleNum = extras.getInt("TESTSCALE");
		} else {
			scaleNum = Integer.valueOf(settings.alarmSettings[alarmNum]
					.getPairValue(Settings.alarms[AlarmsT.scaleNum.ordinal()])) - 1;
		}
		doBindService();
		Window win = this.getWindow();

		// Lets the challenge appear over the lock screen, and wakes and holds the display while
		// the alarm rings.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		wakeLockOn(context);
		challengeType = ChallengeTypeT.values()[settings.scaleSettings[scaleNum]
				.getPairIndex(Settings.scales[ScalesT.challengeType.ordinal()])];

		Settings.ChallengeDiffT challengeDiff = ChallengeDiffT.values()[settings.scaleSettings[scaleNum]
				.getPairIndex(Settings.scales[ScalesT.challengeDiff.ordinal()])];
		ChallengeLengthT challengeLength = ChallengeLengthT.values()[settings.scaleSettings[scaleNum]
				.getPairIndex(Settings.scales[ScalesT.challengeLength
						.ordinal()])];

		// Difficulty enums map in order to 0..4, the index used by every difficulty switch below.
		switch (challengeDiff) {
		case xeasy:
			difficulty = 0;
			break;
		case easy:
			difficulty = 1;
			break;
		case normal:
			difficulty = 2;
			break;
		case hard:
			difficulty = 3;
			break;
		case xhard:
			difficulty = 4;
			break;
		}
		switch (challengeLength) {
		case len1:
			length = 1;
			break;
		case len2:
			length = 2;
			break;
		case len3:
			length = 3;
			break;
		}
		// Total rounds, 1 to 3, used by the progress label.
		originalPlaysLeft = length;
		// A restored bundle keeps the rounds already won and the type already chosen, so
		// recreating the activity neither resets progress nor draws a new random type.
		if (savedInstanceState != null) {
			playsLeft = savedInstanceState.getInt(PLAYS_LEFT);
			challengeType = ChallengeTypeT.values()[savedInstanceState
					.getInt(CHALLENGE_TYPE)];
		} else {
			playsLeft = length;
			if (challengeType == ChallengeTypeT.random) {
				challengeType = ChallengeTypeT.values()[(int) ((Math.random() * ChallengeTypeT
						.values().length) - 1)];
			}

		}
		dout("Challenge=" + challengeType.name());
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth(); // deprecated
		screenHeight = display.getHeight(); // deprecated
		screenSmall = (screenWidth > screenHeight) ? screenHeight : screenWidth;

		switch (challengeType) {

		case memory:

			setContentView(R.layout.challenge_memory);
			tvPlaysLeft = (TextView) findViewById(R.id.textViewMemoryChallengeNumber);
			scaleIcons = new Integer[] {
					Settings.themeIcons[currTheme.ordinal()][0],
					Settings.themeIcons[currTheme.ordinal()][2],
					Settings.themeIcons[currTheme.ordinal()][3],
					Settings.themeIcons[currTheme.ordinal()][4],
			};
			// Worked settings: difficulty 0 gives a 3x3 grid, 750 ms flashes and 2 cells to
			// recall; 2 gives 4x4, 500 ms and 3 cells; 3 gives 4x4, 166 ms and 3 cells; 4 gives
			// 5x5, 125 ms and 4 cells.
			maxRows = 4;
			flashTime = 500;
			if (difficulty == 0) {
				maxRows = maxRows - 1;
			}
			if (difficulty == 4) {
				maxRows = maxRows + 1;
			}

			switch (difficulty) {
			case 0:
				flashTime = (flashTime * 3) / 2;
				break;
			case 1:
				flashTime = (flashTime * 3) / 2;
				break;
			case 3:
				flashTime = flashTime / 3;
				break;
			case 4:
				flashTime = flashTime / 4;
				break;
			}

			numFlashes = maxRows - 1;
			numFlashed = 0;
			flashSequencePlayedX = new int[numFlashes];
			flashSequencePlayedY = new int[numFlashes];

			// Each run flashes one new cell, restores the previous one and reposts itself after
			// flashTime. After numFlashes cells it clears the last one, resets numFlashed so it
			// can count taps, and opens input.
			showSequence = new Runnable() {

				@Override
				public void run() {

					TimerLog.add(TimerLog.CA_SS);
					if (numFlashed != numFlashes) {

						int x, y;
						boolean isARepeat;
						// Draws again until the cell differs from every earlier cell in this
						// sequence; numFlashes is below maxRows squared, so a free cell always
						// exists.
						do {

							x = (int) (Math.random() * maxRows);
							y = (int) (Math.random() * maxRows);
							flashSequencePlayedX[numFlashed] = x;
							flashSequencePlayedY[numFlashed] = y;

							isARepeat = false;
							for (int i = 0; i < numFlashed; i++) {
								if (x == flashSequencePlayedX[i]
										&& y == flashSequencePlayedY[i]) {
									isARepeat = true;
								}
							}
						} while (isARepeat);

						if (numFlashed > 0) {

							ivCard[flashSequencePlayedY[numFlashed - 1]][flashSequencePlayedX[numFlashed - 1]]
									.setImageResource(Settings.themeIcons[currTheme
											.ordinal()][0]);

						}
						ivCard[y][x].setImageResource(Settings.themeIcons[currTheme
								.ordinal()][4]);
						// The icon grows by 20% about its centre for one flash period.
						float pivotX = ivCard[y][x].getWidth() / 2;
						float pivotY = ivCard[y][x].getHeight() / 2;

						ScaleAnimation animationScale = new ScaleAnimation(
								1.0f, 1.2f, 1.0f, 1.2f, pivotX, pivotY);
						animationScale.setDuration(flashTime);
						ivCard[y][x].startAnimation(animationScale);

						numFlashed++;
						handler.postDelayed(this, flashTime);
					} else {

						ivCard[flashSequencePlayedY[numFlashed - 1]][flashSequencePlayedX[numFlashed - 1]]
								.setImageResource(Settings.themeIcons[currTheme
										.ordinal()][0]);
						numFlashed = 0;
						acceptingInput = true;
						startReturnToAlarmTimer();
					}
				}
			};

			// Always builds the full 5x5 array so that every layout view is found; cells outside
			// the active block are hidden with GONE.
			int[] dimensions = { 5, 5 };
			ivCard = (ImageView[][]) Array.newInstance(ImageView.class,
					dimensions);
			for (int y = 0; y < ABSOLUTE_MAX_ROWS; y++) {
				for (int x = 0; x < ABSOLUTE_MAX_ROWS; x++) {

					ivCard[y][x] = (ImageView) findViewById(ivCardResource[y][x]);

					if (y < maxRows && x < maxRows) {

						// Tag encodes the cell as maxRows*y+x; for example, row 2, column 1 on a
						// 4x4 grid is 9, which matches how taps are checked against the sequence.
						ivCard[y][x].setTag(maxRows * y + x);
						ivCard[y][x].setImageResource(Settings.themeIcons[currTheme.ordinal()][0]);

						ivCard[y][x].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								// Any tap, even an ignored one, restarts the idle timer.
								startReturnToAlarmTimer();
								if (acceptingInput == true
										&& numFlashed < numFlashes) {

									// A wrong tap lights every cell for 1.5 s, clears them, then
									// replays a newly drawn sequence one flash period later;
									// numFlashed returns to 0, so progress in the sequence is
									// lost.
									if ((Integer) v.getTag() != flashSequencePlayedY[numFlashed]
											* maxRows
											+ flashSequencePlayedX[numFlashed]) {

										acceptingInput = false;

										for (int y = 0; y < maxRows; y++) {
											for (int x = 0; x < maxRows; x++) {
												ivCard[y][x]
														.setImageResource(Settings.themeIcons[currTheme
																.ordinal()][4]);
											}
										}
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												TimerLog.add(TimerLog.CA_YL);
												for (int y = 0; y < maxRows; y++) {
													for (int x = 0; x < maxRows; x++) {
														ivCard[y][x]
																.setImageResource(Settings.themeIcons[currTheme
																		.ordinal()][0]);
													}
												}
												handler.postDelayed(
														showSequence,
														flashTime);
											}

										}, 1500);
										numFlashed = 0;
									} else {
										((ImageView) v)
												.setImageResource(Settings.themeIcons[currTheme
														.ordinal()][4]);

										// A correct tap flashes the cell as the sequence did, and
										// the cell is restored after flashTime.
										float pivotX = ((ImageView) v)
												.getWidth() / 2;
										float pivotY = ((ImageView) v)
												.getHeight() / 2;

										ScaleAnimation animationScale = new ScaleAnimation(
												1.0f, 1.2f, 1.0f, 1.2f, pivotX,
												pivotY);
										animationScale.setDuration(flashTime);
										((ImageView) v)
												.startAnimation(animationScale);

										final Runnable iconPressed = new Runnable() {
											@Override
											public void run() {
												TimerLog.add(TimerLog.CA_IP);
												((ImageView) v)
														.setImageResource(Settings.themeIcons[currTheme
																.ordinal()][0]);
											}
										};
										handler.postDelayed(iconPressed,
												flashTime);

										// The round is won once every cell has been tapped in
										// order; winning the last round ends the challenge.
										numFlashed++;

										if (numFlashed == numFlashes) {
											playsLeft--;
											if (playsLeft == 0) {

												exitChallenge();
											} else {

												numFlashed = 0;
												acceptingInput = false;
												// The next round replays after 2 s and draws a new
												// sequence; taps wait for it.
												handler.postDelayed(
														showSequence, 2000);
												updatePlaysLeft(true);

											}
										}
									}
								}
							}
						});

					} else {
						ivCard[y][x].setVisibility(View.GONE);
					}
				}
			}

			// onResume, which follows, replaces this post with its own 1.5 s post because input is
			// still closed.
			handler.postDelayed(showSequence, 1500);

			break;

		case reflex:
			setContentView(R.layout.challenge_reflex);
			tvPlaysLeft = (TextView) findViewById(R.id.textViewReflexChallengeNumber);
			reflexLayout = (RelativeLayout) findViewById(R.id.reflexLayout);
			tvInstructions = (TextView) findViewById(R.id.textViewReflexInstructions);
			ivMain = (ImageView) findViewById(R.id.imageViewReflexMain);

			// Difficulty 2, for example, waits 3 to 6 s before showing the icon and allows 700 ms
			// to tap it.
			switch (difficulty) {

			case 0:
				waitMaxTime = 5000;
				waitMinTime = 4000;
				tooSlowTime = 1300;
				break;
			case 1:
				waitMaxTime = 5000;
				waitMinTime = 3000;
				tooSlowTime = 900;
				break;
			case 2:
				waitMaxTime = 6000;
				waitMinTime = 3000;
				tooSlowTime = 700;
				break;
			case 3:
				waitMaxTime = 6000;
				waitMinTime = 2000;
				tooSlowTime = 400;
				break;
			case 4:
				waitMaxTime = 6000;
				waitMinTime = 2000;
				tooSlowTime = 500;
				break;
			}

			// onResume runs playReflex again because reflexState is still getReady, so this round
			// is restarted there.
			playReflex();
			break;
		case shake:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.challenge_shake);
			tvPlaysLeft = (TextView) findViewById(R.id.textViewShakeChallengeNumber);
			ivBar = (ImageView) findViewById(R.id.imageViewShakeBar);
			tvGetReady = (TextView) findViewById(R.id.textViewReflexReady);
			tvGetReady.setVisibility(View.GONE);
			ivMain = (ImageView) findViewById(R.id.imageViewShakeMain);
			ivMain.setVisibility(View.VISIBLE);
			// At difficulty 2 the bar drains 0.01 per 200 ms, or 0.05 per second, so the starting
			// 0.2 empties in 4 s without shaking.
			switch (difficulty) {

			case 0:
				removePerRedraw = 0.001f;
				addPerShake = 1.0f;
				break;
			case 1:
				removePerRedraw = 0.007f;
				addPerShake = 0.5f;
				break;
			case 2:
				removePerRedraw = 0.0100f;
				addPerShake = 0.325f;
				break;
			case 3:
				removePerRedraw = 0.0100f;
				addPerShake = 0.150f;
				break;
			case 4:
				removePerRedraw = 0.0100f;
				addPerShake = 0.0625f;
				break;
			}
			// Sensor registration and the redraw loop wait for onResume, which calls playShake.
			isPlayingShake = true;

			break;
		case addition:
		case equation:
			isPlayingMath = true;

			setContentView(R.layout.challenge_math);

			tvPlaysLeft = (TextView) findViewById(R.id.textViewMathChallengeNumber);

			tvHundreds = (TextView) findViewById(R.id.textViewChallengeMathHundreds);
			tvTens = (TextView) findViewById(R.id.textViewChallengeMathTens);
			tvOnes = (TextView) findViewById(R.id.textViewChallengeMathOnes);
			tvEquation = (TextView) findViewById(R.id.textViewEquation);
			tvTryAgain = (TextView) findViewById(R.id.textViewMath);
			tvTryAgain.setText("Solve the Equation!");

			ivHundredsUp = (ImageView) findViewById(R.id.imageViewChallengeMathButtonHundredsUp);
			ivHundredsUp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Each column wraps: up from 9 gives 0, and down from 0 gives 9.
					hundreds = hundreds < 9 ? hundreds + 1 : 0;
					updateMathText();
					startReturnToAlarmTimer();
				}

			});
			ivHundredsDn = (ImageView) findViewById(R.id.ImageViewChallengeMathButtonHundredsDown);
			ivHundredsDn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					hundreds = hundreds > 0 ? hundreds - 1 : 9;
					updateMathText();
					startReturnToAlarmTimer();
				}
			});
			ivTensUp = (ImageView) findViewById(R.id.imageViewChallengeMathButtonTensUp);
			ivTensUp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					tens = tens < 9 ? tens + 1 : 0;
					updateMathText();
					startReturnToAlarmTimer();
				}

			});
			ivTensDn = (ImageView) findViewById(R.id.ImageViewChallengeMathButtonTensDown);
			ivTensDn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					tens = tens > 0 ? tens - 1 : 9;
					updateMathText();
					startReturnToAlarmTimer();
				}
			});
			ivOnesUp = (ImageView) findViewById(R.id.imageViewChallengeMathButtonOnesUp);
			ivOnesUp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ones = ones < 9 ? ones + 1 : 0;
					updateMathText();
					startReturnToAlarmTimer();
				}

			});
			ivOnesDn = (ImageView) findViewById(R.id.ImageViewChallengeMathButtonOnesDown);
			ivOnesDn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ones = ones > 0 ? ones - 1 : 9;
					updateMathText();
					startReturnToAlarmTimer();
				}
			});

			bSolve = (Button) findViewById(R.id.buttonMathSolve);
			bSolve.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isPlayingMath) {
						// A correct answer counts a round and shows Correct! for 1 s; a wrong one
						// still draws a new question but blocks the button for 2 s.
						if (hundreds * 100 + tens * 10 + ones == answer) {
							playsLeft--;
							dout("playsleft:" + playsLeft);
							if (playsLeft == 0) {
								exitChallenge();
							} else {
								dout("youwin, starting next...");
								hundreds = 0;
								tens = 0;
								ones = 0;
								newMathQuestion();
								tvEquation.setText(equation);
								updateMathText();

								startReturnToAlarmTimer();

								updatePlaysLeft(true);
								tvTryAgain.setText("Correct!");
								animateText(tvTryAgain, false);
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										TimerLog.add(TimerLog.CA_TA);
										tvTryAgain.setText("Solve the Equation!");
									}
								}, 1000);
							}
						} else {
							dout("you LOOSE, starting next...");
							hundreds = 0;
							tens = 0;
							ones = 0;
							newMathQuestion();
							tvEquation.setText(equation);
							updateMathText();
							startReturnToAlarmTimer();

							tvTryAgain.setText("Wrong! Get ready...");
							isPlayingMath = false;
							animateText(tvTryAgain, false);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									TimerLog.add(TimerLog.CA_TA2);
									tvTryAgain.setText("Solve the Equation!");
									isPlayingMath = true;
								}
							}, 2000);

						}
					}
				}
			});
			hundreds = 0;
			tens = 0;
			ones = 0;
			newMathQuestion();
			tvEquation.setText(equation);
			updateMathText();
			startReturnToAlarmTimer();
			// Hundreds controls are hidden when the difficulty keeps answers under 100;
			// maxAnswerDigits was set by the newMathQuestion call above.
			if (maxAnswerDigits == 2) {
				tvHundreds.setVisibility(View.GONE);
				ivHundredsUp.setVisibility(View.GONE);
				ivHundredsDn.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Publishes the service instance to boundService on connect and clears it on disconnect.
	 */
	class AlarmServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            boundService = ((AlarmService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            boundService = null;
            
        }
    };

    
	/**
	 * Back ends the challenge only in test mode; other keys go to the service's volume handling.
	 * Returning true consumes the key, even when the service is not yet connected.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent key) {
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Bundle extras = getIntent().getExtras();

			boolean isTest = extras.getBoolean("ISTEST");

			if (isTest) {
				exitChallenge();
			}
		} else {
			if(boundService!=null)
			{
			ret = boundService.volumeKeyPressed(keyCode);
			}
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean ret = true;
		if(boundService!=null)
		{
		ret = boundService.volumeKeyPressed(keyCode);
		}
		return ret;
	}

	@Override
	public void onBackPressed() {

	}

	/**
	 * Restarts the idle timer, asks the service to lower the alarm volume after 100 ms, and
	 * restarts the game step that onPause removed from handler.
	 */
	@Override
	public void onResume() {

		IntroActivity.initializeApp(getApplicationContext(), false, true, true);
		wakeLockOn(context);

		super.onResume();

		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		startReturnToAlarmTimer();

		// Runs 100 ms later; if boundService is still null at that point, lowering is only logged
		// as skipped.
		lowerVolumeHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				TimerLog.add(TimerLog.CA_LV);
				if (boundService != null) {
					boundService.lowerVolume(true);
				} else {
					Settings.dout("SKIPPED LOWERVOLUME TRUE!");
				}

			}
		}, 100);

		switch (challengeType) {
		case memory:
			// A sequence cut short by onPause is drawn afresh on a cleared grid.
			if (!acceptingInput) {
				handler.removeCallbacks(showSequence);
				numFlashed = 0;
				for (int y = 0; y < maxRows; y++) {
					for (int x = 0; x < maxRows; x++) {
						ivCard[y][x].setImageResource(Settings.themeIcons[currTheme.ordinal()][0]);
					}
				}
				handler.postDelayed(showSequence, 1500);
			}
			break;

		case reflex:
			// A round's pending step (the icon, or the next try) dropped by onPause starts over.
			if (reflexState != ReflexStateT.won)
				playReflex();
			break;

		case shake:
			// The display height sets the full-bar pixel size before playShake starts redrawing.
			ivMain = (ImageView) findViewById(R.id.imageViewShakeMain);
			Display display = getWindowManager().getDefaultDisplay();
			barMaxHeight = display.getHeight(); // deprecated
			// A get-ready pause cut short by onPause ends here, and the next round starts.
			tvGetReady.setVisibility(View.GONE);
			ivMain.setVisibility(View.VISIBLE);
			isPlayingShake = true;
			playShake();
			break;
		case addition:
		case equation:
			// A "Correct!" or "Wrong! Get ready..." pause cut short by onPause ends here.
			tvTryAgain.setText("Solve the Equation!");
			isPlayingMath = true;
			break;

		}
		if (tvPlaysLeft != null) {
			updatePlaysLeft(false);
		}
	}

	/**
	 * Cancels every pending game step and the idle timer, restores the alarm volume and stops
	 * sensor updates; onResume rebuilds what each challenge needs.
	 */
	@Override
	public void onPause() {

		super.onPause();

		handler.removeCallbacksAndMessages(null);
		lowerVolumeHandler.removeCallbacksAndMessages(null);

		if (boundService != null) {
			boundService.lowerVolume(false);
		} else {
			Settings.dout("SKIPPED LOWERVOLUME FALSE!");
		}

		if (sensorManager != null) {

			sensorManager.unregisterListener(this);
			dout("sensorManager unregistered");
			sensorManager = null;
		}

		dout("challenge paused");
	}

	public void onDestroy() {
		dout("challenge destroyed");
		super.onDestroy();

		doUnbindService();

	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Only progress and the resolved type are saved, so a round in progress restarts after
		// recreation.
		savedInstanceState.putInt(PLAYS_LEFT, playsLeft);

		savedInstanceState.putInt(CHALLENGE_TYPE, challengeType.ordinal());
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Each call replaces the previous timer, so 30 s without a counted interaction returns to the
	 * ringing alarm.
	 */
	void startReturnToAlarmTimer() {
		if (returnRunnable != null) {
			lowerVolumeHandler.removeCallbacks(returnRunnable);
		}
		returnRunnable = new Runnable() {
			@Override
			public void run() {
				TimerLog.add(TimerLog.CA_RA);
				returnToAlarm();
			}
		};
		lowerVolumeHandler.postDelayed(returnRunnable, 30000);
	}

	/**
	 * Acts only for real alarms: it restores the volume, schedules the next alarm, closes this
	 * screen and reopens AlarmActivity. In a test, the timer's expiry does nothing.
	 */
	void returnToAlarm() {

		Bundle extras = getIntent().getExtras();

		boolean isTest = extras.getBoolean("ISTEST");

		if (!isTest) {

			if (boundService != null) {
				boundService.lowerVolume(false);
			} else {
				Settings.dout("SKIPPED LOWERVOLUME FALSE!");
			}

			AlarmMaster.scheduleNextAlarm(context, settings);
			dout("time out... exiting challenge");

			wakeLockOff();
			finish();

			final Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
			newIntent.setClass(context, AlarmActivity.class);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Settings.dout("AlarmActivity being called by ChallengeActivity");
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			startActivity(newIntent);
		}
	}

	/**
	 * Ends a won challenge. A test only stops the service and closes. A real alarm also clears the
	 * snooze state, stamps lastDisableTime, switches off one-time and quick alarms, sets a
	 * main-menu toast and schedules the next alarm.
	 */
	void exitChallenge() {

		Bundle extras = getIntent().getExtras();

		boolean isTest = extras.getBoolean("ISTEST");

		if (isTest) {
			boundService.stop("ChallengeActivity.exitChallenge:1", true);

			wakeLockOff();
			finish();
		} else {
			alarmActivityShouldBeRunning = false;
			boundService.stop("ChallengeActivity.exitChallenge:2", true);
			settings.alarmSettings[alarmNum].setPair(
					Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");

			if (alarmDisableTime >= System.currentTimeMillis()) {// disable time not reached yet: store it one second later
				settings.alarmSettings[alarmNum]
						.setPair(Settings.alarms[AlarmsT.lastDisableTime
								.ordinal()], String.valueOf(alarmDisableTime
								+ 1000L));
			} else {
				// A disable time that has already passed is replaced by the current time; one that
				// is 5 s ahead, for example, is stored as 6 s ahead.
				settings.alarmSettings[alarmNum].setPair(
						Settings.alarms[AlarmsT.lastDisableTime.ordinal()],
						String.valueOf(System.currentTimeMillis()));
			}

			int alarmType = settings.alarmSettings[alarmNum]
					.getPairIndex(Settings.alarms[AlarmsT.alarmType.ordinal()]);
			// One-time and quick alarms are turned off once beaten; other alarm types stay on.
			if (alarmType == (AlarmTypeT.oneTime.ordinal())
					|| alarmType == (AlarmTypeT.quick.ordinal())) {
				settings.alarmSettings[alarmNum]
						.setPair(Settings.alarms[AlarmsT.onOff.ordinal()],
								Settings.onOff[OnOffT.off.ordinal()]);
			}

			wakeLockOff();
			AlarmMaster.mainMenuToastOverride = "Challenge Complete!";
			AlarmMaster.mainMenuToastOverrideLength = Toast.LENGTH_LONG;
			dout("exiting challenge, isTest=" + isTest);
			finish();

			if (IntroActivity.settings.generalSettings
					.getPairIndex(Settings.general[GeneralT.showIcon.ordinal()]) == ShowIconT.no
					.ordinal()) {
				AlarmService.notificationOff(getApplicationContext());
			}

			AlarmMaster.scheduleNextAlarm(context, settings);
		}
	}

	/**
	 * Pops the view by 15% about the screen's top centre for 250 ms, optionally after a 300 ms
	 * delay; it is skipped when screenWidth is 0.
	 */
	void animateText(View v, boolean delay) {
		float pivotX = screenWidth / 2;
		float pivotY = 0;
		if (pivotX > 0) {
			ScaleAnimation animationScale = new ScaleAnimation(1.0f, 1.15f,
					1.0f, 1.15f, pivotX, pivotY);
			animationScale.setDuration(250);
			if (delay) {
				animationScale.setStartOffset(300);
			}
			v.startAnimation(animationScale);
		}
	}

	/**
	 * The label counts the round being played: with 3 rounds and playsLeft at 2 it reads Challenge
	 * 2 of 3.
	 */
	void updatePlaysLeft(boolean animate) {

		if (animate) {
			animateText(tvPlaysLeft, true);
		}

		tvPlaysLeft.setText("(Challenge " + (originalPlaysLeft - playsLeft + 1)
				+ " of " + originalPlaysLeft + ")");
	}

	void updateMathText() {
		tvHundreds.setText(String.valueOf(hundreds));
		tvTens.setText(String.valueOf(tens));
		tvOnes.setText(String.valueOf(ones));
	}

	/**
	 * Sets answer, equation and maxAnswerDigits for the current type and difficulty; other types
	 * leave them unchanged.
	 */
	void newMathQuestion() {

		switch (challengeType) {
		
		case addition:
			switch (difficulty) {

			case 0:
				maxAdd1 = 10;
				maxAdd2 = 10;
				maxAnswerDigits = 2;
				break;
			case 1:
				maxAdd1 = 20;
				maxAdd2 = 20;
				maxAnswerDigits = 2;
				break;
			case 2:
				maxAdd1 = 50;
				maxAdd2 = 30;
				maxAnswerDigits = 2;
				break;
			case 3:
				maxAdd1 = 100;
				maxAdd2 = 50;
				maxAnswerDigits = 3;
				break;
			case 4:
				maxAdd1 = 150;
				maxAdd2 = 150;
				maxAnswerDigits = 3;
				break;
			}

			// From difficulty 2 up, each number comes from the upper half of its range, max/2+1 to
			// max; below that, from 1 to max. Difficulty 2 addition, for example, adds 26..50 to
			// 16..30.
			if (difficulty >= 2) {
				add1 = (int) (((float) maxAdd1 * Math.random() / 2) + (maxAdd1 / 2.0f)) + 1;
				add2 = (int) (((float) maxAdd2 * Math.random() / 2) + (maxAdd2 / 2.0f)) + 1;
			} else {
				add1 = (int) (((float) maxAdd1 * Math.random())) + 1;
				add2 = (int) (((float) maxAdd2 * Math.random())) + 1;
			}

			answer = add1 + add2;
			equation = add1 + "+" + add2 + "=?";

			break;

		case equation:
			switch (difficulty) {

			case 0:
				maxAdd1 = 5;
				maxAdd2 = 3;
				maxAnswerDigits = 2;
				break;
			case 1:
				maxAdd1 = 10;
				maxAdd2 = 5;
				maxAnswerDigits = 2;
				break;
			case 2:
				maxAdd1 = 10;
				maxAdd2 = 8;
				maxAnswerDigits = 2;
				break;
			case 3:
				maxAdd1 = 12;
				maxAdd2 = 10;
				maxAnswerDigits = 3;
				break;
			case 4:
				maxAdd1 = 15;
				maxAdd2 = 15;
				maxAnswerDigits = 3;
				break;
			}

			if (difficulty >= 2) {
				add1 = (int) (((float) maxAdd1 * Math.random() / 2) + (maxAdd1 / 2.0f)) + 1;
				add2 = (int) (((float) maxAdd2 * Math.random() / 2) + (maxAdd2 / 2.0f)) + 1;
			} else {
				add1 = (int) (((float) maxAdd1 * Math.random())) + 1;
				add2 = (int) (((float) maxAdd2 * Math.random())) + 1;
			}
			// Each factor is split into two non-negative parts: addA is add1 minus a random
			// 0..add1, so add1 of 7 with a draw of 3 gives (4+3). The answer equals add1*add2.
			addA = add1 - (int) ((add1 + 1) * Math.random());
			addB = add1 - addA;
			addC = add2 - (int) ((add2 + 1) * Math.random());
			addD = add2 - addC;

			// Difficulty 4 factors run from 8 to 15, so answers reach 225 and need the hundreds
			// digit.
			answer = ((addA + addB) * (addC + addD));

			equation = "(" + addA + "+" + addB + ")X" + "(" + addC + "+" + addD
					+ ")=?";

			break;

		
		}

	}

	/**
	 * Starts a reflex round: it shows Get Ready and arms the jumped-the-gun listener. After the
	 * random wait it shows the icon with an on-time listener. tooSlowTime later that listener is
	 * swapped for a too-slow one, unless the round was already won.
	 */
	void playReflex() {
		final Runnable reflexRunnable = new Runnable() {
			@Override
			public void run() {
				TimerLog.add(TimerLog.CA_PR);
				dout("SHOWN", -1);
				// If the user jumped the gun during the wait, the state is failed and that
				// listener's own restart is pending, so the icon is not shown.
				if (reflexState != ReflexStateT.failed) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							TimerLog.add(TimerLog.CA_PR2);
							if (reflexState != ReflexStateT.won) {
								// After tooSlowTime a tap is a loss; the listener that replays the
								// round is attached only 500 ms after the loss message.
								View.OnClickListener tooSlowListener = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dout("CLICKED TOO SLOW", -1);
										if (reflexState != ReflexStateT.failed
												&& reflexState != ReflexStateT.won) {

											ivMain.setVisibility(View.GONE);
											reflexState = ReflexStateT.failed;
											tvInstructions
													.setText("Too Slow!\nTap the icon as soon\nas you see it!\n(Touch here to\nplay again)");
											animateText(tvInstructions, false);

											handler.postDelayed(
													new Runnable() {
														@Override
														public void run() {
															TimerLog.add(TimerLog.CA_PR3);
															tvInstructions
																	.setOnClickListener(new View.OnClickListener() {
																		@Override
																		public void onClick(
																				View v) {
																			playReflex();
																		}
																	});
														}
													}, 500);
										}
									}
								};
								ivMain.setOnClickListener(tooSlowListener);
								tvInstructions.setOnClickListener(tooSlowListener);
							}

						}
					}, tooSlowTime);
					dout("TOOSLOWTIME:" + tooSlowTime);
					// The layout's jumped-the-gun listener is dropped, so taps off the icon do
					// nothing; the instructions text, though empty, still counts as a hit.
					reflexLayout.setOnClickListener(null);
					tvInstructions.setOnClickListener(null);
					View.OnClickListener onTimeListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dout("CLICKED ON TIME", -1);
							// Setting won keeps the pending too-slow swap from attaching its
							// listeners.
							reflexState = ReflexStateT.won;

							ivMain.setVisibility(View.GONE);

							playsLeft--;
							dout("playsleft:" + playsLeft);
							if (playsLeft == 0) {
								exitChallenge();
							} else {
								dout("youwin, starting next...");

								updatePlaysLeft(true);
								tvInstructions
										.setText("Good Job!\n(Touch here to\nplay again)");
								animateText(tvInstructions, false);
								reflexLayout.setOnClickListener(null);

								tvInstructions
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												playReflex();
											}
										});

							}
						}
					};
					ivMain.setOnClickListener(onTimeListener);
					tvInstructions.setOnClickListener(onTimeListener);
					tvInstructions.setText("");
					ivMain.setVisibility(View.VISIBLE);
				}

			}

		};
		// Clears the pending steps of any earlier round so that two rounds never overlap.
		handler.removeCallbacksAndMessages(null);
		reflexState = ReflexStateT.getReady;
		tvInstructions.setText("Get Ready...");
		tvInstructions.setOnClickListener(null);
		reflexLayout.setOnClickListener(null);
		animateText(tvInstructions, false);
		ivMain.setVisibility(View.GONE);
		startReturnToAlarmTimer();

		View.OnClickListener jumpedGunListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reflexState != ReflexStateT.failed) {
					reflexState = ReflexStateT.failed;

					reflexLayout.setOnClickListener(null);
					tvInstructions.setOnClickListener(null);

					tvInstructions
							.setText("You jumped the gun!\nDon't Touch until\nyou see the image!");
					animateText(tvInstructions, false);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							TimerLog.add(TimerLog.CA_PR4);
							playReflex();
						}
					}, 2000);
				}

			}
		};
		reflexLayout.setOnClickListener(jumpedGunListener);
		tvInstructions.setOnClickListener(jumpedGunListener);
		// The wait is waitMinTime plus a random share of the gap: at difficulty 2, a draw of 0.4
		// gives 3000 + 1200 = 4200 ms.
		handler.postDelayed(reflexRunnable,
				waitMinTime + (long) ((float) (waitMaxTime - waitMinTime) * Math.random()));
	}

	Sensor accelerometer;
	SensorManager sensorManager;
	boolean isPlayingShake;

	/**
	 * Registers the accelerometer and starts a 200 ms loop that drains the bar, which shakes
	 * refill in onSensorChanged. When the bar passes 0.98 a round is won: sensor updates stop, Get
	 * Ready shows for 3 s, then playShake runs again.
	 */
	void playShake() {
		if (isPlayingShake) {

			updatePlaysLeft(false);
			startReturnToAlarmTimer();

			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// Without a sensor service or an accelerometer, the challenge ends through
			// exitChallenge; isPlayingShake is then false, so the loop posted below does nothing.
			if (sensorManager != null) {
				accelerometer = null;
				accelerometer = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (accelerometer != null) {
					sensorManager.registerListener(this, accelerometer,
							SensorManager.SENSOR_DELAY_GAME);
					dout("sensorManager registered");
				} else {
					dout("ERROR: No Accelerometer on device!");
					Toast.makeText(getApplicationContext(),
							"ERROR: No Accelerometer on device!",
							Toast.LENGTH_LONG).show();
					isPlayingShake = false;
					exitChallenge();

				}

			} else {
				dout("ERROR: No sensor on device!");
				Toast.makeText(getApplicationContext(),
						"ERROR: No sensor on device!", Toast.LENGTH_LONG)
						.show();
				isPlayingShake = false;
				exitChallenge();
			}
			barHeight = 0.2f;
			handler.post(new Runnable() {
				@Override
				public void run() {
					TimerLog.add(TimerLog.CA_PS);
					if (isPlayingShake) {

						if (barHeight > 0.98) {

							playsLeft--;
							dout("playsleft:" + playsLeft);
							if (playsLeft == 0) {
								isPlayingShake = false;
								exitChallenge();
							} else {
								// Unregistering here means the 3 s pause takes no shake input; the
								// next playShake registers again.
								sensorManager.unregisterListener(ChallengeActivity.this);
								sensorManager = null;
								dout("sensorManager UN-registered");
								tvGetReady.setVisibility(View.VISIBLE);
								ivMain.setVisibility(View.GONE);
								isPlayingShake = false;
								barHeight = 0.2f;
								LayoutParams params = (LayoutParams) ivBar
										.getLayoutParams();
								params.height = (int) ((float) barMaxHeight * barHeight);
								ivBar.setLayoutParams(params);
								
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										TimerLog.add(TimerLog.CA_PS2);
										tvGetReady.setVisibility(View.GONE);
										ivMain.setVisibility(View.VISIBLE);
										isPlayingShake = true;
										playShake();
									}

								}, 3000);
								updatePlaysLeft(true);
							}
						} else {
							// Only onSensorChanged can raise barHeight past 0.98; this branch just
							// drains the bar and redraws it.
							barHeight -= removePerRedraw;
							if (barHeight < 0) {
								barHeight = 0;
							}
							LayoutParams params = (LayoutParams) ivBar
									.getLayoutParams();
							params.height = (int) ((float) barMaxHeight * barHeight);
							ivBar.setLayoutParams(params);
							handler.postDelayed(this, 200);
						}
					}
				}
			});

		}
	}

	/**
	 * Previous accelerometer sample and its time; all-zero values mean there is no sample yet, so
	 * the first reading only primes them.
	 */
	long lastUpdate = 0;
	float lastX = 0, lastY = 0, lastZ = 0;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (isPlayingShake) {

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				long curTime = System.currentTimeMillis();
				float addPerShake = (1.0f) * this.addPerShake;

				// A delta is taken only when there is a prior sample and a nonzero time step,
				// which keeps the division below from dividing by zero.
				if ((lastX != 0 || lastY != 0 || lastZ != 0)
						&& (lastUpdate != 0 && lastUpdate != curTime)) {

					float deltaX = x - lastX;
					float deltaXg = deltaX / SensorManager.GRAVITY_EARTH;
					// Only rises of at least 0.07 g on an axis count; falls and smaller changes
					// are zeroed, so holding still adds nothing.
					if (deltaXg < 0.07f) {
						deltaXg = 0;
					}
					float deltaY = y - lastY;
					float deltaYg = deltaY / SensorManager.GRAVITY_EARTH;
					if (deltaYg < 0.07f) {
						deltaYg = 0;
					}
					float deltaZ = z - lastZ;
					float deltaZg = deltaZ / SensorManager.GRAVITY_EARTH;
					if (deltaZg < 0.07f) {
						deltaZg = 0;
					}

					// Gives the jolt in g per millisecond, which is then scaled by addPerShake: a
					// 0.5 g jump over 20 ms at difficulty 2 adds 0.025 * 0.325, about 0.008.
					float deltaGt = (float) (Math.sqrt(deltaXg * deltaXg
							+ deltaYg * deltaYg + deltaZg * deltaZg))
							/ (curTime - lastUpdate);

					barHeight += deltaGt * addPerShake;
					if (barHeight > 1.0f) {
						barHeight = 1.0f;
					}
				}

				lastX = x;
				lastY = y;
				lastZ = z;
				lastUpdate = curTime;
			}
		}

	}

}
