/*
 * Plain holder for one message row shown by MessageClientAdapter: two ids, date, text, plus flag
 * and ring, which the adapter uses for colours.
 */
package ru.dorvivia.t_muzh_na_chas;

public class MessageClient {

    int id;
    int _id;
    String date;
    String message;
    int flag;
    int ring;

    public MessageClient(int id, int _id, String date, String message, int flag,int ring) {
        this.id = id;
        this._id = _id;
        this.date = date;
        this.message = message;
        this.flag = flag;
        this.ring = ring;
    }

}
