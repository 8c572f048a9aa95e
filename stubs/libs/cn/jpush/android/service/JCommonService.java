// Replacement for the JPush SDK (cn.jpush.android), which no registry serves here: the service the
// app subclasses. There is no push connection to keep, so it does nothing and binds to nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
