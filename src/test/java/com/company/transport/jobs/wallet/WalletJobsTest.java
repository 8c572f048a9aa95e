/*
 * Walks the wallet screens against the in-process test backend. Each test seeds an owner through W
 * (signing in, opening the wallet, adding cards, recharges or pending settlements), opens the
 * wallet overview or a screen reached from it, and taps through forms and dialogs. Most waits go
 * through settle and pair answered(view model) with sent(...) on a request count taken just before
 * the action, so an earlier request cannot satisfy them. Card-check deposits are read from the
 * backend with testDeposit and typed in. Results are checked on screen, in the next screen's
 * intent extras, and in the body of the last recorded request to a path.
 */
package com.company.transport.jobs.wallet;

import static com.company.transport.TestApp.answered;
import static com.company.transport.TestApp.find;
import static com.company.transport.TestApp.next;
import static com.company.transport.TestApp.server;
import static com.company.transport.TestApp.settle;
import static com.company.transport.TestApp.tap;
import static com.company.transport.jobs.wallet.W.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import backend.WalletArea;
import com.company.transport.R;
import com.company.transport.TestApp;
import com.company.transport.entity.IDCard;
import com.company.transport.wallet.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** G1–G7: the wallet screens, entered from WalletActivity as MineFragment opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    /** The wallet opened, once its amounts, cards and opening state have been asked for and their replies handled. */
    private static WalletActivity wallet() {
        // Counted before the build, so sent matches only the open-state query made by this launch
        // and not one from an earlier wallet screen in the same test.
        int asked = asked();
        WalletActivity a = Robolectric.buildActivity(WalletActivity.class, new Intent()).setup().get();
        assertTrue(settle(() -> sent(asked, "POST", "virtualBank/queryOpenBank") && answered(a.getWalletViewModel())));
        return a;
    }

    /**
     * Each bound card is one child row of the container.
     */
    private static int cards(android.app.Activity a) { return ((LinearLayout) a.findViewById(R.id.ly_container)).getChildCount(); }

    /** The bank (or branch) search dialog lists n rows, its search answered. */
    private static boolean banks(androidx.lifecycle.ViewModel model, int n) {
        // find reaches the dialog's container. Both conditions must hold, because an answered
        // model alone does not show that the rows were built.
        return answered(model) && ((LinearLayout) find(R.id.ly_container)).getChildCount() == n;
    }

    /** On the bind screen: the company shown, a new account number with the 农业 bank and its first branch, bound. */
    private static void bindNewCard(WalletBindActivity a, String acctNo) {
        // Waits until the company field is filled from the reply, then checks that it shows the
        // owner's company.
        assertTrue(settle(() -> answered(a.getViewModel()) && !((com.company.core.component.FormItem) a.findViewById(R.id.tx_bankCompany)).getContent().isEmpty()));
        assertEquals("某某物流有限公司", ((com.company.core.component.FormItem) a.findViewById(R.id.tx_bankCompany)).getContent());
        type(a.findViewById(R.id.tx_bankAcctNo), acctNo);
        tap(a.findViewById(R.id.tx_bankCode));
        type(find(R.id.et_search), "农业");
        tap(find(R.id.bn_search));
        // The bank search with the typed term yields one match, which is the row taken.
        assertTrue(settle(() -> banks(a.getViewModel(), 1)));
        tap(((LinearLayout) find(R.id.ly_container)).getChildAt(0));
        // Lets the double-tap guard pass before the next tap opens the branch dialog.
        pause();
        tap(a.findViewById(R.id.tx_bankBranchCode));
        // Searching branches without typing a term lists two; the first is taken.
        tap(find(R.id.bn_search));
        assertTrue(settle(() -> banks(a.getViewModel(), 2)));
        tap(((LinearLayout) find(R.id.ly_container)).getChildAt(0));
        tap(a.findViewById(R.id.bn_bindCard));
        // Binding ends with a toast asking for the deposit amount.
        assertTrue(settle(() -> "请输入打款金额进行验证".equals(toast())));
    }

    @org.junit.Before
    public void fresh() throws Exception { freshViewModelFactory(); }

    @Test
    public void g1_overviewShowsBalancesCardsAndOpeningState() throws Exception {
        // Uses an owner whose wallet was never opened. Withdrawal first asks to open it, and
        // confirming goes to the account-opening screen.
        owner("13900011001");
        WalletActivity fresh = wallet();
        tap(fresh.findViewById(R.id.bn_withdrawal));
        assertTrue(topText().contains("请确认是否开通钱包"));
        tap(find(R.id.confirm_button));
        WalletAccountActivity account = next(WalletAccountActivity.class);
        assertTrue(settle(() -> answered(account.getViewModel())));

        // Uses a second owner with an open wallet and two cards, one verified and one unverified.
        openWallet("13900011002", "6222020011112222:succeeded", "6222020033334444:unverified");
        WalletArea.recharge(server(), "13900011002", "100.50");
        WalletArea.pendingSettlement(server(), "13900011002", "20", "TP001", "2099-01-01 00:00:00");
        WalletActivity a = wallet();
        assertEquals(2, cards(a));
        // The total is the 100.50 recharged plus the 20 pending settlement, giving 120.50.
        assertEquals("120.50", a.<android.widget.TextView>findViewById(R.id.totalAmount).getText().toString());
        // The pending amount is compared without a trailing .00, so both 20 and 20.00 pass.
        assertEquals("20", a.<android.widget.TextView>findViewById(R.id.waitPayAmount).getText().toString().replace(".00", ""));
        java.util.List<String> cards = rows(a.findViewById(R.id.ly_container));
        // Rows keep the cards' order and show the last four digits in brackets with a status
        // label.
        assertTrue(cards.toString(), cards.get(0).contains("(2222)") && cards.get(0).contains("已认证"));
        assertTrue(cards.toString(), cards.get(1).contains("(4444)") && cards.get(1).contains("认证中"));
        tap(a.findViewById(R.id.bn_withdrawal));
        WalletWithdrawalActivity w = next(WalletWithdrawalActivity.class);
        // The withdrawal screen receives only the available 100.50, not the total that includes
        // the pending 20.
        assertEquals("100.50", w.getIntent().getStringExtra("availableWithDrawlAmount"));
    }

    @Test
    public void g2_openingTheWalletInThreeSteps() throws Exception {
        String mobile = "13900011003";
        owner(mobile);
        tap(wallet().findViewById(R.id.bn_add));
        // Counted before confirming, so the company-info query that the account screen makes is
        // the one matched.
        int asked = asked();
        tap(find(R.id.confirm_button));
        WalletAccountActivity a = next(WalletAccountActivity.class);
        assertTrue(settle(() -> sent(asked, "POST", "virtualBank/queryCompanyInfo") && answered(a.getViewModel())));
        tap(a.findViewById(R.id.bankBranchCode));
        // The branch picker will not open before a bank is chosen, and it says so in a toast.
        assertEquals("请先选择银行", toast());

        type(a.findViewById(R.id.lepName), "张三");
        type(a.findViewById(R.id.lepCardNo), "410105199001011234");
        IDCard back = new IDCard();
        back.setStart_date("20200101");
        back.setEnd_date("20400101");
        // Hands the screen the ID back's validity dates directly, as the OCR reply would. The
        // dates go in as yyyyMMdd and reach the request body as yyyy-MM-dd.
        a.ocrModel.getIdcardBack().getSuccess().invoke(back);   // what the ID-back OCR reply hands the screen
        type(a.findViewById(R.id.lepAddress), "郑州市金水路1号");
        type(a.findViewById(R.id.lepPhone), "13900011003");
        type(a.findViewById(R.id.bankAcctNo), "41001500040052500001");
        // Step 1 stays disabled while the bank and branch are still empty.
        assertFalse(a.findViewById(R.id.bn_step_1).isEnabled());
        tap(a.findViewById(R.id.bankCode));
        type(find(R.id.et_search), "工商");
        tap(find(R.id.bn_search));
        assertTrue(settle(() -> banks(a.getViewModel(), 1)));
        tap(((LinearLayout) find(R.id.ly_container)).getChildAt(0));
        pause();
        tap(a.findViewById(R.id.bankBranchCode));
        type(find(R.id.et_search), "支行");
        tap(find(R.id.bn_search));
        assertTrue(settle(() -> banks(a.getViewModel(), 2)));
        // Takes row 1 of the two branches, whose code the apply request must carry.
        tap(((LinearLayout) find(R.id.ly_container)).getChildAt(1));
        assertTrue(a.findViewById(R.id.bn_step_1).isEnabled());
        tap(a.findViewById(R.id.bn_step_1));
        // Step 1 asks for confirmation in a dialog before applying.
        tap(find(R.id.confirm_button));
        assertTrue(settle(() -> a.findViewById(R.id.step_2).getVisibility() == View.VISIBLE));
        assertTrue(W.body("virtualBank/companyApply").contains("\"bankBranchCode\":\"102452000210\""));
        assertTrue(W.body("virtualBank/companyApply").contains("\"lepValidityEnd\":\"2040-01-01\""));

        String deposit = WalletArea.testDeposit(server(), "41001500040052500001");
        // Types an amount that is sure to differ from the deposit: 0.98 if the deposit is 0.99,
        // otherwise 0.99.
        type(a.findViewById(R.id.payAmount), deposit.equals("0.99") ? "0.98" : "0.99");
        tap(a.findViewById(R.id.bn_step_2));
        // A wrong amount keeps the user on step 2 with the error shown.
        assertTrue(settle(() -> a.findViewById(R.id.ly_error).getVisibility() == View.VISIBLE));
        type(a.findViewById(R.id.payAmount), deposit);
        // Waits out the double-tap guard so that the second tap on the same button is handled.
        pause();
        tap(a.findViewById(R.id.bn_step_2));
        assertTrue(settle(() -> a.findViewById(R.id.step_3).getVisibility() == View.VISIBLE));
        tap(a.findViewById(R.id.bn_step_3));
        // Step 3's button closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void g3_bindAndVerifyAWithdrawalCard() throws Exception {
        openWallet("13900011004", "6222020055556666:succeeded");
        WalletActivity w = wallet();
        tap(w.findViewById(R.id.bn_add));
        WalletBindActivity a = next(WalletBindActivity.class);
        bindNewCard(a, "6228480011117777");
        String deposit = WalletArea.testDeposit(server(), "6228480011117777");
        type(a.findViewById(R.id.payAmount), deposit.equals("0.99") ? "0.98" : "0.99");
        tap(a.findViewById(R.id.bn_confirm));
        WalletSuccessActivity failed = next(WalletSuccessActivity.class);
        // A wrong deposit ends on the result screen with value failed, and the card stays
        // unverified.
        assertEquals("failed", failed.getIntent().getStringExtra("value"));

        // back on the wallet, the unverified card opens the bind screen with its id
        WalletActivity again = wallet();
        // The new card is listed second, next to the verified one.
        assertEquals(2, cards(again));
        tap(((LinearLayout) again.findViewById(R.id.ly_container)).getChildAt(1).findViewById(R.id.layout));
        WalletBindActivity b = next(WalletBindActivity.class);
        // Opened with the card's id, the bind screen loads and shows that card's account number
        // instead of an empty form.
        assertTrue(settle(() -> answered(b.getViewModel()) && ((com.company.core.component.FormItem) b.findViewById(R.id.tx_bankAcctNo)).getContent().equals("6228480011117777")));
        type(b.findViewById(R.id.payAmount), deposit);
        tap(b.findViewById(R.id.bn_confirm));
        // The correct deposit leads to the result screen with no value extra, and the check
        // request carries that amount.
        assertNull(next(WalletSuccessActivity.class).getIntent().getStringExtra("value"));
        assertTrue(W.body("payBankCard/payCheck").contains(deposit));
    }

    /** G3: the deposit of a card just bound is checked for that card after the user leaves the bind screen and comes back. */
    @Test
    public void g3_newCardCheckedAfterLeavingTheBindScreen() throws Exception {
        // With no cards seeded, the card bound below is the only one, so its id in the store is
        // unambiguous.
        openWallet("13900011008");
        tap(wallet().findViewById(R.id.bn_add));
        // The intent the wallet started is built under a controller, so the test can drive the
        // bind screen's lifecycle itself.
        ActivityController<WalletBindActivity> screen = Robolectric.buildActivity(WalletBindActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        WalletBindActivity a = screen.get();
        // For a new card, the screen gets no card id from its intent and must keep the one that
        // binding returned.
        assertFalse(a.getIntent().hasExtra("id"));
        bindNewCard(a, "6228480011118888");
        // Stops and restarts the screen as when the user switches apps. The deposit must still be
        // checked against the card just bound.
        screen.pause().stop();   // off to the bank's app to read the deposit
        screen.restart().start().resume();
        assertTrue(settle(() -> answered(a.getViewModel())));
        type(a.findViewById(R.id.payAmount), WalletArea.testDeposit(server(), "6228480011118888"));
        int asked = asked();
        tap(a.findViewById(R.id.bn_confirm));
        assertTrue(settle(() -> sent(asked, "POST", "payBankCard/payCheck") && answered(a.getViewModel())));
        String id;
        synchronized (server().store()) { id = server().store().table("walletCards").find("acctNo", "6228480011118888").get("id").getAsString(); }
        // The trailing comma pins the whole id. With id 12 the body must contain "id":12, and a
        // body carrying id 123 would not match.
        assertTrue(W.body("payBankCard/payCheck"), W.body("payBankCard/payCheck").contains("\"id\":" + id + ","));
        assertNull(next(WalletSuccessActivity.class).getIntent().getStringExtra("value"));
    }

    @Test
    public void g4_rechargeShowsTheVirtualAccountToCopy() throws Exception {
        openWallet("13900011005");
        tap(wallet().findViewById(R.id.bn_recharge));
        WalletRechargeActivity a = next(WalletRechargeActivity.class);
        // Waits for the reply to fill the virtual account number, recognised by its first digits.
        assertTrue(settle(() -> answered(a.getViewModel()) && a.<android.widget.TextView>findViewById(R.id.virtualBankCode).getText().toString().startsWith("9558")));
        assertEquals("某某物流有限公司", a.<android.widget.TextView>findViewById(R.id.accountName).getText().toString());
        String code = a.<android.widget.TextView>findViewById(R.id.virtualBankCode).getText().toString();
        tap(a.findViewById(R.id.copy_virtualBankCode));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copy button puts its field's text on the clipboard as the first item of the primary
        // clip, replacing what the previous copy put there.
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
        tap(a.findViewById(R.id.copy_openBank));
        assertEquals(a.<android.widget.TextView>findViewById(R.id.openBank).getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void g5_withdrawToAChosenCard() throws Exception {
        String mobile = "13900011006";
        // Uses two verified cards; the withdrawal screen preselects the first, ending in 8888.
        openWallet(mobile, "6222020011118888:succeeded", "6222020011119999:succeeded");
        WalletArea.recharge(server(), mobile, "100");
        WalletActivity w = wallet();
        assertNotEquals("0", w.getAvailableWithDrawlAmount());
        tap(w.findViewById(R.id.bn_withdrawal));
        WalletWithdrawalActivity a = next(WalletWithdrawalActivity.class);
        assertTrue(settle(() -> answered(a.getViewModel()) && a.<android.widget.TextView>findViewById(R.id.acctNo).getText().toString().equals("(8888)")));
        tap(a.findViewById(R.id.bn_bank));
        LinearLayout options = (LinearLayout) find(R.id.ly_content);
        // The card dialog lists both cards. Selecting the second and confirming switches the card
        // shown.
        assertEquals(2, options.getChildCount());
        tap(options.getChildAt(1).findViewById(R.id.bn_select));
        tap(find(R.id.bn_confirm));
        // Waits out the guard and lets the dialog close before the shown card is read.
        pause();
        assertEquals("(9999)", a.<android.widget.TextView>findViewById(R.id.acctNo).getText().toString());
        type(a.findViewById(R.id.et_content), "200");
        tap(a.findViewById(R.id.bn_confirm));
        // 200 exceeds the 100 available, so a toast refuses it.
        assertEquals("超过最大可提现金额", toast());
        type(a.findViewById(R.id.et_content), "30.5");
        // Waits out the guard again, because the same confirm button is tapped a second time.
        pause();
        tap(a.findViewById(R.id.bn_confirm));
        // The confirmation dialog repeats the amount as typed, 30.5.
        assertEquals("￥30.5", text(R.id.tx_amount));
        tap(find(R.id.confirm_button));
        assertEquals("withdrawal", next(WalletSuccessActivity.class).getIntent().getStringExtra("value"));
        // The amount travels as the typed string, not as a number.
        assertTrue(W.body("withdrawal/cashOut").contains("\"amount\":\"30.5\""));
        WalletActivity after = wallet();
        // After the withdrawal, 100 - 30.5 leaves 69.50 available.
        assertEquals("69.50", after.getAvailableWithDrawlAmount());
    }

    @Test
    public void g6_moneyListByMonthAndTab() throws Exception {
        String mobile = "13900011007";
        openWallet(mobile);
        // Two recharges add up to the 75.5 transferred in. The pending settlement shows only under
        // the freight tab.
        WalletArea.recharge(server(), mobile, "50");
        WalletArea.recharge(server(), mobile, "25.5");
        WalletArea.pendingSettlement(server(), mobile, "12", "TP_ORDER_1", "2099-01-01 00:00:00");
        tap(wallet().findViewById(R.id.bn_more));
        WalletListActivity a = next(WalletListActivity.class);
        RecyclerView list = a.findViewById(R.id.rv_content);
        // The first tab lists the two recharges. Layout must be done before rows reads the
        // children.
        assertTrue(settle(() -> answered(a.getViewModel()) && list.getAdapter().getItemCount() == 2 && !list.isLayoutRequested()));
        assertTrue(rows(list).toString(), rows(list).get(0).contains("充值"));
        assertTrue(a.<android.widget.TextView>findViewById(R.id.totalTransferIn).getText().toString().contains("75.5"));
        int asked = asked();
        tap(a.findViewById(R.id.freight_button));
        // The freight tab asks for the unsettled list and shows one row naming the pending order.
        // That row's text is read only once the list is laid out.
        assertTrue(settle(() -> sent(asked, "GET", "virtualBank/unsettlementList") && answered(a.getViewModel())
                && list.getAdapter().getItemCount() == 1 && !list.isLayoutRequested() && rows(list).get(0).contains("TP_ORDER_1")));
        assertTrue(rows(list).toString(), rows(list).get(0).contains("运费收入"));
    }

    @Test
    public void g7_resultPageTextsFollowTheValue() {
        // Each result screen is built directly with one value, so the failed and withdrawal texts
        // can be compared.
        Intent failed = new Intent(RuntimeEnvironment.getApplication(), WalletSuccessActivity.class).putExtra("value", "failed");
        WalletSuccessActivity a = Robolectric.buildActivity(WalletSuccessActivity.class, failed).setup().get();
        String failedText = String.join(" ", TestApp.texts(a.getWindow().getDecorView()));
        Intent cash = new Intent(RuntimeEnvironment.getApplication(), WalletSuccessActivity.class).putExtra("value", "withdrawal");
        WalletSuccessActivity b = Robolectric.buildActivity(WalletSuccessActivity.class, cash).setup().get();
        String cashText = String.join(" ", TestApp.texts(b.getWindow().getDecorView()));
        // The withdrawal result mentions the 24-hour window, and the failed result reads
        // differently.
        assertTrue(cashText, cashText.contains("24小时"));
        assertNotEquals(failedText, cashText);
        tap(b.findViewById(R.id.bn_back));
        // The back button closes the result screen.
        assertTrue(b.isFinishing());
    }
}
