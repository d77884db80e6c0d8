package com.fenvivio.a54iocar;

/**
 * One row of the car list: the car's display name and its cloud id (USER_SER_ID).
 */
public class CarListItem {
    String carName;
    Integer id;

    public CarListItem(String carName, int id) {
        this.carName = carName;
        this.id = id;
    }

    public String getCarName() {
        return carName;
    }

    public Integer getId() {
        return id;
    }
}
