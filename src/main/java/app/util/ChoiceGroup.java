/*
 * Holds a menu's labels and values with one selected index, chosen once at construction; the
 * fields are package-visible so that SwingUtil.createRadioGroup can read them.
 */
package app.util;

/**
 * A menu's choices: labels, their values and the one selected.
 */
public final class ChoiceGroup {
   
   final String[] labels;
   final int[]    values;
   final int      selected;
   
   /**
    * Selects the value written in text, or defaultValue when text is none of the values.
    */
   public ChoiceGroup(String[] labels, int[] values, int defaultValue, String text) {
      this.labels = labels;
      this.values = values;
      int pick = -1;
      int fallback = 0;
      // A null text matches nothing. If several values match, the last one wins, and a
      // defaultValue that is not among the values falls back to index 0.
      for (int i = 0; i < values.length; i++) {
         if (String.valueOf(values[i]).equals(text)) {
            pick = i;
         }
         if (values[i] == defaultValue) {
            fallback = i;
         }
      }
      selected = pick < 0 ? fallback : pick;
   }
   
   public final int getValue() {
      return values[selected];
   }
}
