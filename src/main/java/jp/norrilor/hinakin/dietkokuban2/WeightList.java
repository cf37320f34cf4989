/*
 * Plain holder pairing a date string and weight string with a colour int.
 */
package jp.norrilor.hinakin.dietkokuban2;

public class WeightList {

    String datestr, weightstr;
    int colorweight;

    public WeightList(String d, String w, int c){

        datestr = d;
        weightstr = w;
        colorweight = c;
    }

}
