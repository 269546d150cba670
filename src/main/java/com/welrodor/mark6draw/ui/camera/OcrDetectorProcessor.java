/*
 * Picks out OCR text lines that contain at least three groups of a one- or two-digit number
 * followed by a plus sign, after whitespace and slashes are stripped, and sorts them top to
 * bottom, then left to right. Static fields hold the previous list of strings, a repeat counter
 * and a stop flag, and the constructor resets all three. When the same list has repeated often
 * enough, the lines are drawn as OcrGraphics, a broadcast carries the bet, and every later
 * callback does nothing.
 */
package com.welrodor.mark6draw.ui.camera;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A very simple Processor which receives detected TextBlocks and adds the lines that look
 * like a bet to the overlay as OcrGraphics.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {

    private GraphicOverlay<OcrGraphic> mGraphicOverlay;
    /**
     * These fields are static, so all instances share them.
     */
    private static List<String> last_detected_lines_str = new ArrayList<>();
    private static int match_cntr = 0;
    private static boolean stop_ocr = false;
    private Context mContext = null;

    public OcrDetectorProcessor(Context context, GraphicOverlay<OcrGraphic> ocrGraphicOverlay) {
        this.mGraphicOverlay = ocrGraphicOverlay;
        last_detected_lines_str.clear();
        match_cntr = 0;
        stop_ocr = false;
        mContext = context;
    }

   private List<Text> get_bet(SparseArray<TextBlock> detectedItems)
   {
       List<Text> detected_patterns = new ArrayList<>();
       detected_patterns.clear();
       for (int i = 0; i < detectedItems.size(); ++i) {

           TextBlock item = detectedItems.valueAt(i);
           for (Text text : item.getComponents()) {
               //looking for bet: at least three "number+" groups
               String t_str = text.getValue().replaceAll("\\s+","");
               t_str = t_str.replaceAll("\\/","");

               // Because find() searches for a substring, "12 + 34/ +5+6" becomes "12+34+5+6" and
               // matches, while "1+2+" does not.
               Pattern p = Pattern.compile("(\\d{1,2}(\\+)){3,}");
               Matcher m = p.matcher(t_str);

               if (m.find()) {
                   detected_patterns.add(text);
               }
           }
       }
       return detected_patterns;
   }
	/**
	 * Called by the detector to deliver detection results.
     * Lines matching the bet pattern are sorted top to bottom, then left to right.
	 * Once the same list of lines has been recognized on consecutive calls, they are drawn
     * and a broadcast with the detected bet is sent to the activity.
	 * @param detections the detected text blocks.
	 */
	@Override
	public void receiveDetections(Detector.Detections<TextBlock> detections) {
        if(!stop_ocr){
            // The overlay is cleared only while OCR is active, so the boxes drawn at the final
            // match stay on screen once stop_ocr is set.
            mGraphicOverlay.clear();
			List<Text> sorted_recognized_numbers = new ArrayList<>();
            sorted_recognized_numbers.clear();
            SparseArray<TextBlock> detectedItems = detections.getDetectedItems();
            sorted_recognized_numbers = get_bet(detectedItems);
            // A frame with no matching lines is skipped without resetting the counter, so empty
            // frames do not break a run of repeats.
            if (sorted_recognized_numbers.size()>0) {

                Collections.sort(sorted_recognized_numbers, new Comparator<Text>() {
                    @Override
                    public int compare(Text t1, Text t2) {
                            // Lines are ordered by their top edge, and lines with the same top are
                            // ordered by their left edge.
                            int ydif = (t1.getBoundingBox().top - t2.getBoundingBox().top);
                            int xdif = (t1.getBoundingBox().left - t2.getBoundingBox().left);
                            if (ydif != 0) {
                                return ydif;
                            }
                            return xdif;
                    }
                });


                List<String> currently_recognized_lines_str = new ArrayList<>();
                currently_recognized_lines_str.clear();

                for (Text text : sorted_recognized_numbers) {
                    String t_str = text.getValue().replaceAll("\\s+","");
                    t_str = t_str.replaceAll("\\/","");
                    currently_recognized_lines_str.add(t_str);
                }

                // The first frame only stores the list. The second, third and fourth identical
                // frames raise the counter to 1, 2 and 3, so the bet fires on the fourth matching
                // frame in a row.
                if(last_detected_lines_str.size()>0  && last_detected_lines_str.equals(currently_recognized_lines_str)){
                    match_cntr++;
                    if (match_cntr >= 3) {
                        for (Text text : sorted_recognized_numbers) {
                                OcrGraphic graphic = new OcrGraphic(mGraphicOverlay, text);
                                mGraphicOverlay.add(graphic);
                        }
                        String bet_str;
                        // A single line sends its stripped string, and several lines send the
                        // "MORE_THAN_1" marker.
                        if(last_detected_lines_str.size()==1){
                            bet_str = last_detected_lines_str.get(0);
                        } else {
                            bet_str = "MORE_THAN_1";
                        }

                        Intent i = new Intent();
                        i.setAction("com.welrodor.mark6draw.OCR_DETECTED");
                        i.putExtra("NUMBER_OF_DETECTED_BET", bet_str);

                        mContext.sendBroadcast(i);
                        match_cntr = 0;
                        last_detected_lines_str.clear();
                        // Once set, stop_ocr stays true until a new processor is constructed.
                        stop_ocr = true;
                    }
                } else {
                    // A different list replaces the stored one and restarts the count from zero.
                    last_detected_lines_str.clear();
                    last_detected_lines_str.addAll(currently_recognized_lines_str);
                    match_cntr = 0;
                }
            }
		}
	}

	/**
	 * Frees the resources associated with this detection processor.
	 */
	@Override
	public void release() {
		// Only the overlay and the stored list are cleared here. The counter and the stop flag
		// keep their values.
		mGraphicOverlay.clear();
        last_detected_lines_str.clear();
	}


}
