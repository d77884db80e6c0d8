/*
 * AndroidViewModel that holds the selected car's name and id as LiveData. Callers write through
 * changeName and changeCarId, and observers read the read-only views from the getters. Writes use
 * setValue, so they must come from the main thread. Both values stay null until the first write.
 */
package com.fenvivio.a54iocar.utils;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class SharedViewModel extends AndroidViewModel {

    private final MutableLiveData<String> selectCarName = new MutableLiveData<>();
    private final MutableLiveData<Integer> selectCarId = new MutableLiveData<>();

    public SharedViewModel(Application application){
        super(application);
    }

    public void changeName(String name){
        selectCarName.setValue(name);
    }

    public LiveData<String> getSelectedCarName(){
        return selectCarName;
    }

    public void changeCarId(Integer id){selectCarId.setValue(id);}

    public LiveData<Integer> getSelectedCarId(){return selectCarId;}

}
