/*
 * Value holder for one master message: two ids, date, text and a flag, with no ring field, unlike
 * MessageClient.
 */
package ru.dorvivia.t_muzh_na_chas;

public class MessageMaster {

    int id;
    int _id;
    String date;
    String message;
    int flag;

    public MessageMaster(int id, int _id, String date, String message, int flag) {
        this.id = id;
        this._id = _id;
        this.date = date;
        this.message = message;
        this.flag = flag;
    }

}
