/*
 * Stores saved lottery bets in the app's private SharedPreferences file. Each bet kind (single,
 * multi, banker) has its own set of indexed string slots and a stored count. putBet fills the next
 * free slot of the chosen kind and commits. getBet walks the slots in order, using read cursors
 * held by this instance; they start at zero and nothing in this class resets them. clearAll
 * empties every slot and zeroes the counts. A record is "DRAWTYPE=M" or "DRAWTYPE=R" followed
 * directly by space-separated numbers; banker records add "###" and then the banker numbers.
 */
package com.welrodor.mark6draw;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.StringTokenizer;

class BetRecordOper
{
	/**
	 * Selectors passed to getBet; any other value falls through the switch and getBet returns
	 * null.
	 */
	final static int GET_SINGLE_RECORD = 1;
	final static int GET_MULTI_RECORD = 2;
	final static int GET_BANKER_RECORD = 3;
	final static int GET_DRAW_NUMBER = 4;
	
	/**
	 * Caps on stored slots per kind: putBet refuses a new bet once the count reaches the cap, and
	 * clearAll wipes exactly this many slots.
	 */
	final static int MAX_NUM_OF_SAVE_SINGLE = 20;
	final static int MAX_NUM_OF_SAVE_MULTI = 10;
	final static int MAX_NUM_OF_SAVE_BANKER = 10;
	
	/**
	 * A non-banker bet with more than this many numbers is filed as multi; six or fewer go to
	 * single.
	 */
	private final static int MIN_DRAW = 6;
	
	private Context mContext;
	private SharedPreferences sp;
	
	// index of the next saved record to read for each bet type
	private int get_index_single;
	private int get_index_multi;
	private int get_index_banker;

	
	BetRecordOper(Context context)
	{
		mContext = context;
		// The same file name is opened by BetResultServiceEntry and BootReceiver, so all three
		// share these stored values.
		sp = mContext.getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE); 
		
		get_index_single = 0;
		get_index_multi = 0;
		get_index_banker = 0;
	}
	
	/**
	 * Save a bet.
	 * @param drawType_M True if buy M draw, False if buy other than M draw.
	 * @param numDrawStr Next draw number to buy if the bet is to be saved for that draw. Could be null.
	 * @param bankerBet Banker or not.
	 * @param numbers the choosing numbers.
	 * @param bankerNumbers the choosing banker numbers.
	 * @return True if successfully saved, False otherwise.
	 */
	boolean putBet(boolean drawType_M, String numDrawStr, boolean bankerBet, int[] numbers, int[] bankerNumbers)
	{
		String drawTypeStr;
		// Nothing is written until the commit at the end, so an early return of false leaves
		// storage unchanged.
		SharedPreferences.Editor ed = sp.edit();
		
		if (bankerBet)
		{
			// The count doubles as the next slot index: with 3 banker bets saved, the new one goes
			// under the banker key plus "3", and the count becomes 4.
			int bankerNum = sp.getInt(mContext.getResources().getString(R.string.num_of_save_banker_key), 0);
			
			if (bankerNum < MAX_NUM_OF_SAVE_BANKER)
			{
				// Example: numbers {1,2,0} with bankers {7} give "1 2###7", stored as "DRAWTYPE=M1
				// 2###7" for an M draw.
				String numberStr = intArray2String(numbers) + "###" + intArray2String(bankerNumbers);
				String betInfo;
				
				if (drawType_M)
					drawTypeStr = "DRAWTYPE=M";
				else
					drawTypeStr = "DRAWTYPE=R";
				
				betInfo = drawTypeStr + numberStr;
				ed.putString(mContext.getResources().getString(R.string.save_banker_key) + Integer.toString(bankerNum), betInfo);
				ed.putInt(mContext.getResources().getString(R.string.num_of_save_banker_key), bankerNum + 1);
			}
			else
			{
				return false;
			}
		}
		else
		{
			String numberStr = intArray2String(numbers);
			
			// The numbers are counted after formatting, so values cut off at the first entry of
			// zero or less are not counted: {1,2,3,4,5,6,7,0} gives 7 numbers and is filed as
			// multi.
			if (string2IntArray(numberStr).length > MIN_DRAW)
			{
				int multiNum = sp.getInt(mContext.getResources().getString(R.string.num_of_save_multi_key), 0);
				
				if (multiNum < MAX_NUM_OF_SAVE_MULTI)
				{
					String betInfo;
					
					if (drawType_M)
						drawTypeStr = "DRAWTYPE=M";
					else
						drawTypeStr = "DRAWTYPE=R";
					
					betInfo = drawTypeStr + numberStr;
					ed.putString(mContext.getResources().getString(R.string.save_multi_key) + Integer.toString(multiNum), betInfo);
					ed.putInt(mContext.getResources().getString(R.string.num_of_save_multi_key), multiNum + 1);
				}
				else
				{
					return false;
				}
			}
			else
			{
				int singNum = sp.getInt(mContext.getResources().getString(R.string.num_of_save_single_key), 0);
				
				if (singNum < MAX_NUM_OF_SAVE_SINGLE)
				{
					String betInfo;
					
					if (drawType_M)
						drawTypeStr = "DRAWTYPE=M";
					else
						drawTypeStr = "DRAWTYPE=R";
					
					betInfo = drawTypeStr + numberStr;
					ed.putString(mContext.getResources().getString(R.string.save_single_key) + Integer.toString(singNum), betInfo);
					ed.putInt(mContext.getResources().getString(R.string.num_of_save_single_key), singNum + 1);
				}
				else
				{
					return false;
				}
			}
		}
		
		// The draw number key is shared by all kinds and is overwritten by each save that supplies
		// one; null keeps the earlier value.
		if (numDrawStr != null)
			ed.putString(mContext.getResources().getString(R.string.savebet_draw_num_key), numDrawStr);
		
		ed.commit();
		
		return true;
	}
	
	/**
	 * Each call for a record kind returns the next slot and advances that kind's cursor; once the
	 * cursor reaches the stored count it returns null, so a caller reads all records by looping
	 * until null. GET_DRAW_NUMBER returns the saved draw number without moving any cursor. Reading
	 * the records again needs a new instance.
	 */
	String getBet(int type)
	{
		String betInfo = null;
		int recordNum;
		
		switch (type)
		{
		case GET_SINGLE_RECORD:
			recordNum = sp.getInt(mContext.getResources().getString(R.string.num_of_save_single_key), 0);
			if (get_index_single < recordNum)
			{
				// A missing slot yields null here even though the cursor still advances.
				betInfo = sp.getString(mContext.getResources().getString(R.string.save_single_key) + Integer.toString(get_index_single), null);
				get_index_single++;
			}
			else
				return null;
			break;
			
		case GET_MULTI_RECORD:
			recordNum = sp.getInt(mContext.getResources().getString(R.string.num_of_save_multi_key), 0);
			if (get_index_multi < recordNum)
			{
				betInfo = sp.getString(mContext.getResources().getString(R.string.save_multi_key) + Integer.toString(get_index_multi), null);
				get_index_multi++;
			}
			else
				return null;
			break;
			
		case GET_BANKER_RECORD:
			recordNum = sp.getInt(mContext.getResources().getString(R.string.num_of_save_banker_key), 0);
			if (get_index_banker < recordNum)
			{
				betInfo = sp.getString(mContext.getResources().getString(R.string.save_banker_key) + Integer.toString(get_index_banker), null);
				get_index_banker++;
			}
			else
				return null;
			break;
			
		case GET_DRAW_NUMBER:
			betInfo = sp.getString(mContext.getResources().getString(R.string.savebet_draw_num_key), null);
			break;
		}
		
		return betInfo;
	}
	
	/**
	 * Putting null for a string removes that key in SharedPreferences, so every slot up to each
	 * cap is deleted; this instance's read cursors are left unchanged.
	 */
	void clearAll()
	{
		SharedPreferences.Editor ed = sp.edit();
		
		ed.putString(mContext.getResources().getString(R.string.savebet_draw_num_key), null);
		
		for (int i=0; i<MAX_NUM_OF_SAVE_SINGLE; i++)
			ed.putString(mContext.getResources().getString(R.string.save_single_key) + Integer.toString(i), null);
		ed.putInt(mContext.getResources().getString(R.string.num_of_save_single_key), 0);
		
		for (int i=0; i<MAX_NUM_OF_SAVE_MULTI; i++)
			ed.putString(mContext.getResources().getString(R.string.save_multi_key) + Integer.toString(i), null);
		ed.putInt(mContext.getResources().getString(R.string.num_of_save_multi_key), 0);
		
		for (int i=0; i<MAX_NUM_OF_SAVE_BANKER; i++)
			ed.putString(mContext.getResources().getString(R.string.save_banker_key) + Integer.toString(i), null);
		ed.putInt(mContext.getResources().getString(R.string.num_of_save_banker_key), 0);
		
		ed.commit();
	}
	
	/**
	 * Joins the values with single spaces and stops at the first value of zero or less, so zero
	 * padding is dropped: {3,15,0,22} gives "3 15". An empty array, or a zero in the first place,
	 * gives "".
	 */
	private String intArray2String(int[] intArray)
    {
    	StringBuffer sb = new StringBuffer();
    	
    	for (int i=0; i<intArray.length; i++)
    	{
    		if (intArray[i] <= 0)
    			break;
    		sb.append(intArray[i]);
    		sb.append(" ");
    	}
    	
    	return sb.toString().trim();
    }
    
    /**
     * Splits on whitespace. A token that is not an integer becomes 0 rather than failing, so the
     * length always equals the token count. An empty string gives a zero-length array.
     */
    int[] string2IntArray(String str)
    {
    	StringTokenizer st = new StringTokenizer(str);
    	int intArray[] = new int[st.countTokens()];
    	int i = 0;
    	
    	while (st.hasMoreElements())
    	{
    		try
    		{
    			intArray[i] = Integer.valueOf(st.nextToken()).intValue();
    		}
    		catch (NumberFormatException e)
    		{
    			intArray[i] = 0;
    		}
    		i++;
    	}
    	
    	return intArray;
    }
}
