/*
 * Holds one master record for the client side as package-visible fields, all set once by the
 * constructor in parameter order with no checks. The numeric fields keep the ids, a flag, a rating
 * average and a rating count, the avatar is raw bytes, and the remaining fields, including
 * raiting_master and flag_up, are strings.
 */
package ru.dorvivia.t_muzh_na_chas;

public class ClientGetMaster {
    public ClientGetMaster(int id_n, int id_master, byte[] avatar, String surname_master, String name_master, String otch_master,
                           String city, String service_master, String cost_master, String pasport_master, String raiting_master,
                           String about_master, String about_service, String other_service, int flag, double rating_AVG, int rating_count, String flag_up) {
        this.id_n = id_n;
        this.id_master = id_master;
        // The array reference is stored as given, so later changes to the caller's array show
        // through this field.
        this.avatar = avatar;
        this.surname_master = surname_master;
        this.name_master = name_master;
        this.otch_master = otch_master;
        this.city = city;
        this.service_master = service_master;
        this.cost_master = cost_master;
        this.pasport_master = pasport_master;
        this.raiting_master = raiting_master;
        this.about_master = about_master;
        this.about_service = about_service;
        this.other_service = other_service;
        this.flag = flag;
        this.rating_AVG = rating_AVG;
        this.rating_count = rating_count;
        this.flag_up = flag_up;
    }

    int id_n;
    int id_master;
    byte[] avatar;
    String surname_master;
    String name_master;
    String otch_master;
    String city;
    String service_master;
    String cost_master;
    String pasport_master;
    String raiting_master;
    String about_master;
    String about_service;
    String other_service;
    int flag;
    double rating_AVG;
    int rating_count;
    String flag_up;
}
