/*
 * Holds one service row for the list: checked flag, image resource id, name, hourly cost text and
 * extra description.
 */
package ru.dorvivia.t_muzh_na_chas;

public class SpecBox {

    String services;
    Integer pic;
    Boolean mas_chk;
    String cost_hour;
    String dop_opisonie;

    public SpecBox(Boolean mas_chk,Integer pic, String text, String cost_hour,  String dop_opisonie) {
        this.mas_chk = mas_chk;
        this.pic = pic;
        this.services = text;
        this.cost_hour = cost_hour;
        this.dop_opisonie = dop_opisonie;
    }


}
