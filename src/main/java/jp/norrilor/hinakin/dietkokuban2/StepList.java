/*
 * Plain holder pairing a date string and step string with a colour int.
 */
package jp.norrilor.hinakin.dietkokuban2;

public class StepList {

    String datestr, stepstr;
    int colorweight;

    public StepList(String d, String s, int c){

        datestr = d;
        stepstr = s;
        colorweight = c;
    }

}
