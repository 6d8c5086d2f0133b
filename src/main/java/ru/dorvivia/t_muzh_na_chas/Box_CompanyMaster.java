/*
 * Holds one master's record for a list row: a display number, a record id, name parts, phone,
 * city, region code, free-text info and a flag. The constructor only copies its arguments.
 * Box_CompanyMasterAdapter reads n, the name parts, phone, city and info.
 */
package ru.dorvivia.t_muzh_na_chas;

public class Box_CompanyMaster {
    int n;// N
    int id_REG;//код записи мастера
    String surname;
    String name;
    String otchestvo;
    String phone;
    String city;
    String regin_code;
    String info;//душа мастера
    int flag;

    public Box_CompanyMaster(int n,int id_REG,
                              String surname,
                              String name,
                              String otchestvo,
                              String phone,
                              String city,
                              String regin_code,
                              String info,
                              int flag)
    {
        this.n = n;
        this.id_REG=id_REG;
        this.surname = surname;
        this.name = name;
        this.otchestvo = otchestvo;
        this.phone = phone;
        this.city = city;
        this.regin_code =regin_code;
        this.info = info;
        this.flag = flag;
    }
}
