/*
 * Drives the wallet screens under Robolectric against the in-process backend: each case writes a
 * wallet application state for a mobile on the server, then builds an activity and waits with
 * settle until it reflects that state. The first case checks which dialog the opening state brings
 * up and where its confirm button leads. The second checks how a refused application is put back
 * into the account form.
 */
package com.company.transport.jobs.wallet;

import static com.company.transport.TestApp.find;
import static com.company.transport.TestApp.next;
import static com.company.transport.TestApp.server;
import static com.company.transport.TestApp.settle;
import static com.company.transport.TestApp.tap;
import static com.company.transport.jobs.wallet.W.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import backend.WalletArea;
import com.company.core.component.FormItem;
import com.company.transport.R;
import com.company.transport.TestApp;
import com.company.transport.wallet.WalletAccountActivity;
import com.company.transport.wallet.WalletActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The opening states the wallet screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class WalletRulesTest {

    @Before
    public void fresh() throws Exception { freshViewModelFactory(); }

    /**
     * Calls owner for the mobile, stores the status and remark on the server, then opens the
     * wallet screen; settle failing makes the assertion fail, so a returned activity already shows
     * its dialog.
     */
    private static WalletActivity walletIn(String mobile, String status, String remark) throws Exception {
        owner(mobile);
        WalletArea.setApplicationStatus(server(), mobile, status, remark);
        WalletActivity a = Robolectric.buildActivity(WalletActivity.class, new Intent()).setup().get();
        // The newest window must differ from the activity's own decor view, so a dialog has opened
        // over the screen after the view model answered.
        assertTrue(settle(() -> TestApp.answered(a.getWalletViewModel()) && TestApp.windows().get(TestApp.windows().size() - 1) != a.getWindow().getDecorView()));
        return a;
    }

    @Test
    public void openingStateDecidesTheDialogOnLoad() throws Exception {
        // Each state gets its own mobile, so the three applications stay apart on the shared
        // server.
        WalletActivity auditing = walletIn("13900013001", "auditing", "");
        assertTrue(topText(), topText().contains("审核中"));
        tap(find(R.id.confirm_button));
        assertTrue(auditing.isFinishing());

        // A refusal must show its remark, and confirming it opens the account form.
        walletIn("13900013002", "failure", "营业执照不清晰");
        assertTrue(topText(), topText().contains("审核未通过") && topText().contains("营业执照不清晰"));
        tap(find(R.id.confirm_button));
        assertNotNull(next(WalletAccountActivity.class));

        walletIn("13900013003", "need_verify", "");
        assertTrue(topText(), topText().contains("继续开通"));
    }

    @Test
    public void aRefusedApplicationIsRestoredEditableWithItsCardType() throws Exception {
        String mobile = "13900013004";
        owner(mobile);
        WalletArea.setApplicationStatus(server(), mobile, "failure", "证件过期");
        // Backend handlers run under the same lock on pool threads, so the record is edited only
        // while no request can read it.
        synchronized (server().store()) {
            int company = server().store().userByMobile(mobile).companyId;
            JsonObject app = server().store().table("walletApplications").find("companyId", String.valueOf(company));
            app.addProperty("bsCardType", "1");
            app.addProperty("organizationCertLongTime", "1");
            app.addProperty("organizationCertNumber", "MA12345-6");
            app.addProperty("lepName", "李四");
            app.addProperty("lepValidityBegin", "2019-05-01");
            app.addProperty("lepValidityEnd", "2039-05-01");
        }
        WalletAccountActivity a = Robolectric.buildActivity(WalletAccountActivity.class, new Intent()).setup().get();
        FormItem name = a.findViewById(R.id.lepName);
        // The form fills in only after a request returns, so the remaining assertions wait for the
        // name to arrive first.
        assertTrue(settle(() -> name.getContent().equals("李四")));
        // The stored begin and end dates are joined with "~" into one field.
        assertEquals("2019-05-01~2039-05-01", ((FormItem) a.findViewById(R.id.lepValidity)).getContent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.zzjg).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.organizationCertValidity).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.step_1).getVisibility());
        assertTrue(name.getEditView().isEnabled());
        // Step one stays disabled because no picture has been uploaded for this form.
        assertFalse("nothing uploaded yet", a.findViewById(R.id.bn_step_1).isEnabled());
    }
}
