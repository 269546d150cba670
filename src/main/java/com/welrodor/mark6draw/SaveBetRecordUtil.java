/*
 * Builds and shows a modal dialog that previews a set of drawn numbers and, on confirmation,
 * stores them as a saved bet. The caller first passes the numbers to setSavingData, can call
 * setFinishActivity, and then calls displaySavingDialog. That method has getContentView inflate
 * the layout into a ContentViewholder and fill the ball images, then wires the two buttons. The
 * confirm handler branches on whether a next draw number is known and whether a bet is already
 * saved for that draw. It hands off to BetRecordOper, follow-up dialogs, an alarm-scheduling
 * service and analytics, while enableOnDismiss and enableFinishActivity decide whether closing a
 * dialog finishes the hosting Activity.
 */
package com.welrodor.mark6draw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Holds the copied numbers and dialog flags between setSavingData, displaySavingDialog and the
 * button callbacks, which read these fields later from listeners.
 */
class SaveBetRecordUtil {
	/**
	 * Stays null until getContentView runs, and is set back to null if inflation throws;
	 * displaySavingDialog treats null as failure.
	 */
	private ContentViewholder holder = null;
	private Context mContext;
	/**
	 * Index 0 selects the remark (0 for none, 1 for small, any other positive value for large),
	 * and indexes 1 and 2 fill the remark's two format placeholders. It is copied only for random
	 * draws.
	 */
	private int[] smallLarge_data = new int[3];
	private boolean banker_enabled;
	/**
	 * When true, dialogs get a dismiss listener that casts mContext to Activity and finishes it,
	 * so mContext must then be an Activity.
	 */
	private boolean enableFinishActivity;
	/**
	 * Gate read by the dismiss listeners of the main and confirmation dialogs. It is reset to
	 * false when each of those dialogs is shown and set true only after a successful save or a
	 * cancel, so dismissing after opening a follow-up dialog leaves the activity running.
	 */
	private boolean enableOnDismiss;
	/**
	 * In banker mode bankerlist and leglist are filled; otherwise only drawnumlist is. The unused
	 * arrays keep whatever they held before, which is null on a fresh instance.
	 */
	private int[] bankerlist;
	private int[] leglist;
	private int[] drawnumlist;
	private boolean drawtype_manual;
	/**
	 * Analytics label built in getContentView, such as "Banker: 2/5" or "Multiple: -/8". It stays
	 * empty until the dialog content is built.
	 */
	private String bet_type = "";
	
    /**
     * Six numbers make a single entry; any count above six is shown and logged as a multiple
     * entry.
     */
    private static final int MIN_DRAW = 6;
    private static final int TOTAL_NUM_OF_ROWS = 7;
    private static final int BALLS_PER_ROW = 7;
    /**
     * 7 rows of 7 gives 49 ball slots in the second section.
     */
    private static final int TOTAL_NUMBERS = TOTAL_NUM_OF_ROWS * BALLS_PER_ROW;
	
	/**
	 * Intent extra key carrying the alarm time, in epoch milliseconds, to SetRtcAlarmMgrSrv.
	 */
	static final String RTC_SCHEDULE_TIME_KEY = "com.welrodor.mark6draw.Rtc_Schedule_Time_Key";
	
	/**
	 * View id names, resolved at runtime with getIdentifier; array position equals the index in
	 * section1Line1Ball.
	 */
	private static final String[] SEC1_BALL_ID = {
		"Drawout1Line1Ball1",
		"Drawout1Line1Ball2",
		"Drawout1Line1Ball3",
		"Drawout1Line1Ball4",
		"Drawout1Line1Ball5",
		"Drawout1Line1Ball6",
		"Drawout1Line1Ball7"
	};
	
	private static final String[] SEC2_LINE_ID = {
		"Drawout2Line1",
		"Drawout2Line2",
		"Drawout2Line3",
		"Drawout2Line4",
		"Drawout2Line5",
		"Drawout2Line6",
		"Drawout2Line7",
	};
	
	/**
	 * Listed row by row, so the index is (line - 1) * 7 + (ball - 1). For example,
	 * Drawout2Line3Ball2 maps to 2 * 7 + 1 = 15.
	 */
	private static final String[] SEC2_BALL_ID = {
		"Drawout2Line1Ball1",
		"Drawout2Line1Ball2",
		"Drawout2Line1Ball3",
		"Drawout2Line1Ball4",
		"Drawout2Line1Ball5",
		"Drawout2Line1Ball6",
		"Drawout2Line1Ball7",
		"Drawout2Line2Ball1",
		"Drawout2Line2Ball2",
		"Drawout2Line2Ball3",
		"Drawout2Line2Ball4",
		"Drawout2Line2Ball5",
		"Drawout2Line2Ball6",
		"Drawout2Line2Ball7",
		"Drawout2Line3Ball1",
		"Drawout2Line3Ball2",
		"Drawout2Line3Ball3",
		"Drawout2Line3Ball4",
		"Drawout2Line3Ball5",
		"Drawout2Line3Ball6",
		"Drawout2Line3Ball7",
		"Drawout2Line4Ball1",
		"Drawout2Line4Ball2",
		"Drawout2Line4Ball3",
		"Drawout2Line4Ball4",
		"Drawout2Line4Ball5",
		"Drawout2Line4Ball6",
		"Drawout2Line4Ball7",
		"Drawout2Line5Ball1",
		"Drawout2Line5Ball2",
		"Drawout2Line5Ball3",
		"Drawout2Line5Ball4",
		"Drawout2Line5Ball5",
		"Drawout2Line5Ball6",
		"Drawout2Line5Ball7",
		"Drawout2Line6Ball1",
		"Drawout2Line6Ball2",
		"Drawout2Line6Ball3",
		"Drawout2Line6Ball4",
		"Drawout2Line6Ball5",
		"Drawout2Line6Ball6",
		"Drawout2Line6Ball7",
		"Drawout2Line7Ball1",
		"Drawout2Line7Ball2",
		"Drawout2Line7Ball3",
		"Drawout2Line7Ball4",
		"Drawout2Line7Ball5",
		"Drawout2Line7Ball6",
		"Drawout2Line7Ball7"
	};
	
	/**
	 * Both flags start false, so no listener finishes the activity unless setFinishActivity(true)
	 * is called.
	 */
	SaveBetRecordUtil(Context c) {
		mContext = c;
		enableFinishActivity = false;
		enableOnDismiss = false;
	}
	
	/**
	 * Must be called before displaySavingDialog. ran_sl_data is read only for random draws and
	 * then needs at least three elements. bankerarray is read only when bank_ena is true. legarray
	 * is always copied, into leglist in banker mode or into drawnumlist otherwise. Copying means
	 * later changes to the caller's arrays do not affect the dialog or the saved bet.
	 */
	void setSavingData(boolean type_manual, boolean bank_ena, int[] ran_sl_data, int[] bankerarray, int[] legarray) {
		drawtype_manual = type_manual;
		if (drawtype_manual == false) {
			smallLarge_data[0] = ran_sl_data[0];
			smallLarge_data[1] = ran_sl_data[1];
			smallLarge_data[2] = ran_sl_data[2];
		}
		
		banker_enabled = bank_ena;
		
		if (banker_enabled) {
			bankerlist = new int[bankerarray.length];
			System.arraycopy(bankerarray, 0, bankerlist, 0, bankerarray.length);
			leglist = new int[legarray.length];
			System.arraycopy(legarray, 0, leglist, 0, legarray.length);
		} else {
			drawnumlist = new int[legarray.length];
			System.arraycopy(legarray, 0, drawnumlist, 0, legarray.length);
		}
	}
	
    /**
     * Creates a fresh holder each call, inflates draw_dialog, looks up every view by id, and fills
     * titles, ball images, row visibility and the small/large remark from the fields set by
     * setSavingData. It also sets bet_type for analytics.
     */
    private void getContentView() {
    	
        holder = new ContentViewholder();
        
        // initial dialog window
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            holder.drawoutLayout = inflater.inflate(R.layout.draw_dialog, null);

        } catch (Exception e) {
            holder = null;
        }

        if (holder != null) {
        	
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);

            // p is the share of screen width the content keeps; the rest is split into equal
            // margins.
            float p = 0.9f;
            if (mContext.getResources().getBoolean(R.bool.is_tablet)) {
				// tablet device
            	p = 0.8f;
			} else {
				// phone device
            	p = 0.9f;
			}
            
            // For example, a phone 1080 px wide gives 1080 * (0.1 / 2) = 54 px, which is used on
            // all four sides.
            int widthMargin = (int) (dm.widthPixels * ((1 - p) / 2));
            
            // A transparent wrapper, so the margins set below show as empty space around the
            // inflated layout.
            holder.dialogWindow = new LinearLayout(mContext);
            holder.dialogWindow.setOrientation(LinearLayout.VERTICAL);
            holder.dialogWindow.setBackgroundColor(0x00000000);

            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            lp2.setMargins(widthMargin, widthMargin, widthMargin, widthMargin);
            holder.dialogWindow.addView(holder.drawoutLayout, lp2);
            
            holder.drawTitle = (TextView) holder.drawoutLayout.findViewById(R.id.DrawoutTitle);
            holder.drawTitleIcon = (ImageView) holder.drawoutLayout.findViewById(R.id.DrawoutTitleIcon);
            holder.drawType = (TextView) holder.drawoutLayout.findViewById(R.id.DrawoutType);
            holder.section1Line1 = (LinearLayout) holder.drawoutLayout.findViewById(R.id.Drawout1Line1);
            holder.section1Line1Ball = new ImageView[BALLS_PER_ROW];
            for (int i = 0; i < SEC1_BALL_ID.length; i++) {
            	int id = mContext.getResources().getIdentifier(SEC1_BALL_ID[i], "id", mContext.getPackageName());
            	holder.section1Line1Ball[i] = (ImageView) holder.drawoutLayout.findViewById(id);
			}

            holder.section2Line = new LinearLayout[TOTAL_NUM_OF_ROWS];
            for (int i = 0; i < SEC2_LINE_ID.length; i++) {
            	int id = mContext.getResources().getIdentifier(SEC2_LINE_ID[i], "id", mContext.getPackageName());
            	holder.section2Line[i] = (LinearLayout) holder.drawoutLayout.findViewById(id);
			}
            
            holder.section2Ball = new ImageView[TOTAL_NUMBERS];
            for (int i = 0; i < SEC2_BALL_ID.length; i++) {
            	int id = mContext.getResources().getIdentifier(SEC2_BALL_ID[i], "id", mContext.getPackageName());
            	holder.section2Ball[i] = (ImageView) holder.drawoutLayout.findViewById(id);
			}

            holder.headingLeg = (TextView) holder.drawoutLayout.findViewById(R.id.HeadingLeg);
            holder.remark_SmallLarge = (TextView) holder.drawoutLayout.findViewById(R.id.SmallLargeRemark);
            holder.positiveButton = (Button) holder.drawoutLayout.findViewById(R.id.PositiveButton);
            holder.negativeButton = (Button) holder.drawoutLayout.findViewById(R.id.NegativeButton);
            
            String msgFormat = "";
            
            // Manual and random draws differ in title, icon, button text and hint format. The hint
            // has a placeholder that is filled below with the entry-type text.
            if (drawtype_manual == true) {
            	// manual draw
            	holder.drawTitle.setText(R.string.save_bet_dialog_title);
            	holder.drawTitleIcon.setVisibility(View.VISIBLE);
            	holder.positiveButton.setText(R.string.confirm);
            	msgFormat = mContext.getResources().getString(R.string.manual_draw_save_hint);
            } else {
            	// random draw
            	holder.drawTitle.setText(R.string.fat_choi_num);
            	holder.drawTitleIcon.setVisibility(View.GONE);
                holder.positiveButton.setText(R.string.save_bet);
                msgFormat = mContext.getResources().getString(R.string.random_draw_save_hint);
            	
            }
            
            int totalCounter = 0;
            String itemText;
            
            if (banker_enabled) {
            	
            	int bankers = 0;
            	
            	itemText = String.format(msgFormat, mContext.getResources().getString(R.string.banker_entry));
            	holder.drawType.setText(itemText);
            	holder.section1Line1.setVisibility(View.VISIBLE);
            	
            	// The banker count must not exceed 7, because section1Line1Ball has seven slots.
            	bankers = bankerlist.length;
            	for (int i = 0; i < bankers; i++) {
                	// Each ball image is the drawable named "ball_" plus the number, so 12 uses
                	// "ball_12".
                	int id = mContext.getResources().getIdentifier("ball_" + bankerlist[i], "drawable", mContext.getPackageName());
                	
                	holder.section1Line1Ball[i].setImageResource(id);
                	holder.section1Line1Ball[i].setVisibility(View.VISIBLE);
    			}
            	
            	// Unused banker slots before the seventh become INVISIBLE, which keeps their space
            	// so the balls hold fixed positions. The seventh slot is GONE. For example, with 2
            	// bankers, slots 2 to 5 are invisible and slot 6 is gone.
            	for (int i = bankers; i < BALLS_PER_ROW; i++) {
            		if (i == 6) {
						holder.section1Line1Ball[i].setVisibility(View.GONE);
					} else {
						holder.section1Line1Ball[i].setVisibility(View.INVISIBLE);
					}
				}
            	
            	// show leg remark if banker enabled
            	holder.headingLeg.setVisibility(View.VISIBLE);
            	
            	// Legs start at index 1, so at most 48 legs fit in the 49 slots.
            	holder.section2Ball[0].setVisibility(View.GONE);
    
            	int legs = leglist.length;
            	
            	for (int i = 0; i < legs; i++) {
                	int id = mContext.getResources().getIdentifier("ball_" + leglist[i], "drawable", mContext.getPackageName());
                	
                	holder.section2Ball[i + 1].setImageResource(id);
                	holder.section2Ball[i + 1].setVisibility(View.VISIBLE);
    			}
            	
            	// the first slot of section 2 is kept hidden
            	totalCounter = legs + 1;
            	
            	// Leftover slots are INVISIBLE rather than GONE, so each row keeps its seven
            	// columns aligned.
            	for (int i = totalCounter; i < TOTAL_NUMBERS; i++) {
            		holder.section2Ball[i].setVisibility(View.INVISIBLE);
				}
            	
            	// Rounds up to whole rows. For example, 10 legs give totalCounter 11, which is 1
            	// full row plus a remainder of 4, so 2 rows are shown.
            	int rows = totalCounter / BALLS_PER_ROW;
            	
            	if ((totalCounter % BALLS_PER_ROW) > 0) {
            		rows++;
				}
            	
            	for (int i = 0; i < TOTAL_NUM_OF_ROWS; i++) {
            		if (i < rows) {
            			holder.section2Line[i].setVisibility(View.VISIBLE);
    				} else {
    					holder.section2Line[i].setVisibility(View.GONE);
    				} 
            	}
            	
            	// Reassigned to the real count of numbers (bankers plus legs) for the remark check
            	// below, dropping the hidden first slot.
            	totalCounter = bankers + legs;
            	
            	bet_type = "Banker: " + Integer.toString(bankers) + "/" + Integer.toString(legs);
           	} else {
            	// For example, 8 numbers give "Multiple: -/8", while 6 give "Single: -/6".
            	totalCounter = drawnumlist.length;
            	if (totalCounter > MIN_DRAW) {
            		itemText = String.format(msgFormat, mContext.getResources().getString(R.string.multi_entry));
            		bet_type = "Multiple: -/" + Integer.toString(totalCounter);
				} else {
            		itemText = String.format(msgFormat, mContext.getResources().getString(R.string.single_entry));
            		bet_type = "Single: -/" + Integer.toString(totalCounter);
				}
            	holder.drawType.setText(itemText);
            	holder.section1Line1.setVisibility(View.GONE);
            	
            	// hide leg remark if banker disabled
            	holder.headingLeg.setVisibility(View.GONE);

    			for (int i = 0; i < totalCounter; i++) {
                	int id = mContext.getResources().getIdentifier("ball_" + drawnumlist[i], "drawable", mContext.getPackageName());
                	
                	holder.section2Ball[i].setImageResource(id);
                	holder.section2Ball[i].setVisibility(View.VISIBLE);
    			}
    			
    			// For multiple entries, leftover slots stay INVISIBLE to keep the grid columns.
    			// For single entries they are GONE, so the six balls sit in one row without blank
    			// slots.
    			for (int i = totalCounter; i < TOTAL_NUMBERS; i++) {
    				if (totalCounter > MIN_DRAW) {
    					holder.section2Ball[i].setVisibility(View.INVISIBLE);
                    } else {
                    	holder.section2Ball[i].setVisibility(View.GONE);
                    }
    				
				}
    			
    			// For example, 6 numbers give 0 full rows plus a remainder, so 1 row; 14 numbers
    			// give exactly 2 rows.
    			int rows = totalCounter / BALLS_PER_ROW;
            	
            	if ((totalCounter % BALLS_PER_ROW) > 0) {
            		rows++;
				}
            	
            	for (int i = 0; i < TOTAL_NUM_OF_ROWS; i++) {
            		if (i < rows) {
            			holder.section2Line[i].setVisibility(View.VISIBLE);
    				} else {
    					holder.section2Line[i].setVisibility(View.GONE);
    				} 
            	}
            }
            
            int smallLargeType = smallLarge_data[0];
            
            // The small/large remark shows only for random draws with fewer than 24 numbers and
            // smallLargeType > 0. A smallLargeType of 1 picks the "small" text and any other
            // positive value picks "large".
            // smallLarge_data is filled only when setSavingData gets a random draw, so it stays
            // all zeros until then.
            if ((smallLargeType > 0) && (totalCounter < 24) && (drawtype_manual == false)) {
                if (smallLargeType == 1) {
                	msgFormat = mContext.getResources().getString(R.string.remark_small_num);
        		} else {
            		msgFormat = mContext.getResources().getString(R.string.remark_large_num);
        		}
            	
                // Indexes 1 and 2 of smallLarge_data fill the two placeholders of the chosen
                // remark text.
                itemText = String.format(msgFormat, smallLarge_data[1], smallLarge_data[2]);
                
            	holder.remark_SmallLarge.setText(itemText);
            	holder.remark_SmallLarge.setVisibility(View.VISIBLE);
            } else {
            	holder.remark_SmallLarge.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Returns false when getContentView could not inflate the layout. Otherwise it shows the
	 * dialog, puts the prepared layout in as its content, wires the buttons and returns true.
	 */
	boolean displaySavingDialog() {
		
		getContentView();
		
		if (holder != null) {
			
			final AlertDialog dialog = new AlertDialog.Builder(mContext,R.style.DialogStyle).create();

			dialog.show();
			dialog.setContentView(holder.dialogWindow);
			// Not cancelable, so the back key and outside touches do not close it; only the two
			// buttons do.
			dialog.setCancelable(false);
			
			// The listener is attached only when finishing is enabled. Even then it finishes only
			// if a button handler set enableOnDismiss before dismissing.
			if (enableFinishActivity) {
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface arg0) {
						if (enableOnDismiss) {
							((Activity) mContext).finish();
						}

					}
				});
			}
			
			// Reset because this instance may have set the flag true during an earlier dialog.
			enableOnDismiss = false;

			holder.positiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// An empty or null next_draw_num means no draw is known yet, so an error
					// dialog opens instead of saving.
					if (TextUtils.isEmpty(Mark6DrawActivity.next_draw_num)) {
						
						saveBetErrDialog();
						
					} else {
						// The saved draw number is looked up under a key taken from resources in
						// this preferences file.
						SharedPreferences settings = mContext.getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
						String saveNum = settings.getString(mContext.getResources().getString(R.string.savebet_draw_num_key), null);
						
						// With no draw saved yet, any old records are wiped and the bet is stored
						// under the new draw number.
						if (TextUtils.isEmpty(saveNum)) {
							// saved bet does not exist before
							BetRecordOper betRecord = new BetRecordOper(mContext);
							boolean result = false;
							
							betRecord.clearAll();
							// The fourth argument is the bankers in banker mode or the whole
							// number list otherwise; leglist is always passed as well.
							result = betRecord.putBet(drawtype_manual, Mark6DrawActivity.next_draw_num, banker_enabled, 
									banker_enabled ? bankerlist : drawnumlist, leglist);
							
							if (result) {
								
								(new DialogUtil(mContext)).displayToast(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.tickicon, null), mContext.getResources().getString(R.string.save_done));
								// Scheduled only when a new draw number is stored; the same-draw
								// branch below does not call it.
								setGetResultsAlarm();
								sendAnalysisData("Save_success");
								enableOnDismiss = true;
							} else {
								// save memory is full
								saveMemFullDialog();
							}
						} else  {
							// saved bet exist
							if (Mark6DrawActivity.next_draw_num.equals(saveNum)) {
								// save to the same draw
								BetRecordOper betRecord = new BetRecordOper(mContext);
								boolean result = false;
								
								// A null draw number adds this bet to the records for the
								// already-saved draw, without clearing them.
								result = betRecord.putBet(drawtype_manual, null, banker_enabled, 
										banker_enabled ? bankerlist : drawnumlist, leglist);
								
								if (result) {
									(new DialogUtil(mContext)).displayToast(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.tickicon, null), mContext.getResources().getString(R.string.save_done));
									sendAnalysisData("Save_success");
									enableOnDismiss = true;
								} else {
									// save memory is full
									saveMemFullDialog();
								}
							} else {
								// save to different draw
								saveBetConfirmation();
							}
						}
					}
					
					// Runs in every branch. When a follow-up dialog was opened, enableOnDismiss
					// stays false, so this dismissal does not finish the activity; only the
					// follow-up dialog's own listener can.
					dialog.dismiss();
				}
			});
			
			holder.negativeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendAnalysisData("Save_cancelled");
					// Setting the flag before dismissing lets the dismiss listener finish the
					// activity when that is enabled.
					enableOnDismiss = true;
					dialog.dismiss();
				}
			});
			
			// The window width is forced to MATCH_PARENT after show, so the margins from
			// getContentView set the visible width.
			Window dialogWindow = dialog.getWindow();
			if (dialogWindow != null) {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialogWindow.getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialogWindow.setAttributes(lp);
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shown when putBet returns false. It has a single cancel button with an empty action. When
	 * finishing is enabled, its dismiss listener finishes the activity without checking
	 * enableOnDismiss. It also logs "Memory_full".
	 */
	private void saveMemFullDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(mContext,R.style.DialogStyle).create();
		
		if (enableFinishActivity) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					((Activity) mContext).finish();
				}
			});
		}
		
		(new DialogUtil(mContext)).displayDialog(dialog, ResourcesCompat.getDrawable(mContext.getResources(),R.drawable.ic_menu_save, null), 
				mContext.getResources().getString(R.string.save_bet_dialog_title), mContext.getResources().getString(R.string.save_mem_full), 
				mContext.getResources().getString(R.string.cancel), 
				null, new Runnable() {
					@Override
					public void run() {}
				}, null);
		
		sendAnalysisData("Memory_full");
	}

	/**
	 * The save_error text has one placeholder. It gets the turn-on-network hint when there is no
	 * active network, or when the active network is neither connected nor connecting; otherwise it
	 * gets an empty string. For example, with no active network, getActiveNetworkInfo returns null
	 * and the hint is inserted.
	 */
	private void saveBetErrDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(mContext,R.style.DialogStyle).create();
		String msg = mContext.getResources().getString(R.string.save_error);
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		
		if (connManager != null) {
			NetworkInfo conMgrNetInfo = connManager.getActiveNetworkInfo();
			if (conMgrNetInfo == null) {
				String err = mContext.getResources().getString(R.string.turn_on_network);
				msg = String.format(msg, err);
			} else {
				if (conMgrNetInfo.isConnectedOrConnecting() == true) {
					msg = String.format(msg, "");
				} else {
					String err = mContext.getResources().getString(R.string.turn_on_network);
					msg = String.format(msg, err);
				}
			}
		} else {
			msg = String.format(msg, "");
		}
		
		if (enableFinishActivity) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					((Activity) mContext).finish();
				}
			});
		}
		
		(new DialogUtil(mContext)).displayDialog(dialog, ResourcesCompat.getDrawable(mContext.getResources(),R.drawable.ic_menu_save, null), 
				mContext.getResources().getString(R.string.save_bet_dialog_title), msg, 
				mContext.getResources().getString(R.string.cancel), 
				null, new Runnable() {
					@Override
					public void run() {}
				}, null);
	}
	
	/**
	 * Joins the next draw date and stop time into epoch milliseconds in GMT+8, adds the delay and
	 * any evening offset, starts SetRtcAlarmMgrSrv with that time, and stores the time in
	 * preferences. It stores 0 when the time is invalid or already past.
	 */
	private void setGetResultsAlarm() {
		boolean validTime = true;
		
		// get next draw stop time
		String[] timeInfo = Mark6DrawActivity.next_draw_stoptime.split("\\s+");
		// get next draw date
		String[] dateInfo = Mark6DrawActivity.next_draw_date.split("\\s+");
		long alarmTimeValue = 0;
        Intent setRtcAlarmIntent;
        SharedPreferences settings;

		// next_draw_stoptime splits into marker then time; with fewer tokens the time is invalid.
		if (TextUtils.isEmpty(dateInfo[0]) || timeInfo.length < 2 || TextUtils.isEmpty(timeInfo[1])) {
			validTime = false;
		} else if (dateInfo[0].matches("\\d+(/)\\d+(/)\\d+") == false) {
			validTime = false;
		} else if (timeInfo[1].matches("\\d+(:)\\d+") == false) {
			validTime = false;
		} else {
			try {
				// A stop time token such as "9:30" becomes "<date> 09:30".
				String btDate = dateInfo[0];
				
				// add '0' to time string to cater time string HH:mm
				btDate += " 0" + timeInfo[1];
				
				// parse the string and add 20 minutes to allow the results to be updated
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+0800"));
				
				// 20 * 60000 is 1,200,000 ms.
				alarmTimeValue = sdf.parse(btDate).getTime() + (20 * 60000);
				
				if (timeInfo[0].contains("\u665A\u4E0A")) {	// "晚上" night
					// Adds 43,200,000 ms (12 hours) to turn an evening clock time into 24-hour
					// time, so 9:30 becomes 21:30.
					alarmTimeValue += (12 * 3600000);
				}
				
			} catch (Exception e) {
				validTime = false;
			}
		}
		
		// An invalid input leaves the value at 0, so this first test also catches it. In both
		// cases no service starts and 0 is stored.
		if (alarmTimeValue <= System.currentTimeMillis()) {
			alarmTimeValue = 0;
		} else if (validTime) {
            setRtcAlarmIntent = new Intent(mContext, SetRtcAlarmMgrSrv.class);
            setRtcAlarmIntent.putExtra(RTC_SCHEDULE_TIME_KEY, alarmTimeValue);
            mContext.startService(setRtcAlarmIntent);
		} else {
            alarmTimeValue = 0;
		}
		
		settings = mContext.getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(mContext.getResources().getString(
				R.string.get_results_time_key),
				alarmTimeValue);
		// commit writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}
	
/**
 * Asks before replacing a bet saved for a different draw. Confirm clears all records, stores the
 * bet under the new draw number and schedules the alarm. Cancel logs the cancellation and sets the
 * flag. Because the dismiss listener checks enableOnDismiss, a memory-full follow-up leaves the
 * activity open until that dialog closes.
 */
private void saveBetConfirmation() {
		
		final AlertDialog dialog = new AlertDialog.Builder(mContext,R.style.DialogStyle).create();
		
		if (enableFinishActivity) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (enableOnDismiss) {
						((Activity) mContext).finish();
					}
				}
			});
		}
		
		// Reset so the listener does nothing unless one of the two actions below sets the flag.
		enableOnDismiss = false;
		
		(new DialogUtil(mContext)).displayDialog(dialog, ResourcesCompat.getDrawable(mContext.getResources(),R.drawable.ic_menu_save, null), 
				mContext.getResources().getString(R.string.save_bet_dialog_title), mContext.getResources().getString(R.string.save_confirmation), 
				mContext.getResources().getString(R.string.confirm), 
				mContext.getResources().getString(R.string.cancel), new Runnable() {
					
					@Override
					public void run() {
						BetRecordOper betRecord = new BetRecordOper(mContext);
						boolean result = false;
						
						// Clearing first removes the bets stored for the old draw before the new
						// one is saved.
						betRecord.clearAll();
						result = betRecord.putBet(drawtype_manual, Mark6DrawActivity.next_draw_num, banker_enabled, 
								banker_enabled ? bankerlist : drawnumlist, leglist);
						
						if (result) {
							
							(new DialogUtil(mContext)).displayToast(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.tickicon, null), mContext.getResources().getString(R.string.save_done));
							setGetResultsAlarm();
							sendAnalysisData("Save_success");
							enableOnDismiss = true;
						} else {
							// save memory is full
							saveMemFullDialog();
						}
					}
				}, new Runnable() {
					
					@Override
					public void run() {
						sendAnalysisData("Save_cancelled");
						enableOnDismiss = true;
					}
				});
	}
		
	/**
	 * Must be called before displaySavingDialog, because the dismiss listeners are attached only
	 * when each dialog is created.
	 */
	void setFinishActivity(boolean enabled) {
		enableFinishActivity = enabled;
	}
	
	/**
	 * Logs the event "U_Save_dialog" with the draw type, the bet_type label from getContentView,
	 * and the given result string.
	 */
	private void sendAnalysisData(String bet_save_result) {
		String draw_type;
		Bundle bundle;
		FirebaseAnalytics fa;
		
		bundle = new Bundle();
		draw_type = drawtype_manual ? "Manual_draw" : "Random_draw";
		
		bundle.putString("Draw_type", draw_type);
		bundle.putString("Bet_type", bet_type);
		bundle.putString("Bet_save_result", bet_save_result);
		fa = FirebaseAnalytics.getInstance(mContext);
		fa.logEvent("U_Save_dialog", bundle);
	}
	
    /**
     * View references for one inflated dialog, rebuilt on every getContentView call.
     */
    private class ContentViewholder {
        LinearLayout dialogWindow;
        View drawoutLayout;
        TextView drawTitle;
        ImageView drawTitleIcon;
        TextView drawType;
        LinearLayout section1Line1;
        ImageView[] section1Line1Ball;
        LinearLayout[] section2Line;
        ImageView[] section2Ball;
        TextView headingLeg;
        TextView remark_SmallLarge;
        Button positiveButton;
        Button negativeButton;
    }

}
