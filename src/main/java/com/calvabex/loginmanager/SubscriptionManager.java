package com.calvabex.loginmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.SectionHandler;

import java.util.Observable;

/**
 * Reports access through observers: true lets the content open, false refuses it. Each answer
 * (or a check that ends without one) removes all observers, so a caller registers again before
 * every check.
 */
public class SubscriptionManager extends Observable {

  private static SubscriptionManager subscriptionManager;

  private SubscriptionManager() {
  }

  public static SubscriptionManager getInstance() {
    if (subscriptionManager == null) {
      subscriptionManager = new SubscriptionManager();
    }
    return subscriptionManager;
  }

  /**
   * Returns at once; the result is delivered later from the worker thread through the observers.
   */
  public SubscriptionManager validateSubscription(final Context context,
      final ContentTable.ContentItem contentItemModel) {
    Thread worker = new Thread("validateSubscription(ContentTable.ContentItem)") {
      @Override
      public void run() {
        validateSubscription(context, null, contentItemModel);
      }
    };
    // Started from the main looper, so the caller's observer is added before the answer comes.
    new Handler(Looper.getMainLooper()).post(worker::start);
    return this;
  }

  public SubscriptionManager validateSubscription(final Context context,
      final SectionHandler.NewsSection newsSection) {
    Thread worker = new Thread("validateSubscription(SectionHandler.NewsSection)") {
      @Override
      public void run() {
        validateSubscription(context, newsSection, null);
      }
    };
    // Started from the main looper, so the caller's observer is added before the answer comes.
    new Handler(Looper.getMainLooper()).post(worker::start);
    return this;
  }

  private SubscriptionManager validateSubscription(final Context context,
      final SectionHandler.NewsSection newsSection,
      final ContentTable.ContentItem contentItemModel) {

    // The item's status is always read, even when a section is given and replaces it.
    int subscriptionStatus = Subscription.getStatus(context, contentItemModel);

    // The section's product code takes precedence over the item; with neither, status 2 grants access directly
    if (newsSection != null) {
      subscriptionStatus = Subscription.getStatus(context, newsSection.mProductCode);
    } else if (contentItemModel == null) {
      subscriptionStatus = 2;
    }

    if (subscriptionStatus == 2) {
      setChanged();
      notifyObservers(true);
    } else {
      // Without a usable paymeter config, the reader goes straight to the login page and access is
      // refused.
      if (PaymeterModel.getInstance().canUsePaymeter()) {
        if (PaymeterModel.getInstance().canUseFreeContent()) {
          // Free views remain; the dialog appears only when the next view reaches a configured
          // count. Either dialog action still grants access.
          if (PaymeterModel.getInstance().shallShowPaymeter()) {

            ((MFFragmentActivity) context).runOnUiThread(() -> {
              new PayMeterDialogFragment().setEventListener(
                  new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                    @Override
                    public void onPaymeterDismissed() {
                      setChanged();
                      notifyObservers(true);
                    }

                    @Override
                    public void onLoginButtonClicked() {
                      setChanged();
                      notifyObservers(true);
                      LoginManager.showLoginPage(context, false);
                    }
                  }).showNow(((MFFragmentActivity) context).getSupportFragmentManager(),
                  PayMeterDialogFragment.TAG);
            });
          }
          else {
            // A free view without the dialog is counted here; the dialog counts the view it opens.
            PaymeterModel.getInstance().incrementFreeContentUsedCount();
            setChanged();
            notifyObservers(true);
          }
        }
        else {
          ((MFFragmentActivity) context).runOnUiThread(() -> {
            if (PaymeterModel.getInstance().shallShowPaymeter()){
              new PayMeterDialogFragment().setEventListener(
                  new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                    @Override
                    public void onPaymeterDismissed() {
                      setChanged();
                      notifyObservers(false);
                    }

                    @Override
                    public void onLoginButtonClicked() {
                      setChanged();
                      notifyObservers(false);
                      LoginManager.showLoginPage(context, false);
                    }
                  }).showNow(((MFFragmentActivity) context).getSupportFragmentManager(),
                  PayMeterDialogFragment.TAG);
            }
            else {
              // No dialog and no answer: this check's observers go all the same.
              deleteObservers();
            }
          });
        }
      }
      else {
        // The login page is opened before observers hear false.
        LoginManager.showLoginPage(context, false);
        setChanged();
        notifyObservers(false);
      }
    }
    return this;
  }

  // The paymeter dialog answers later, so the observers go only once they have heard the answer.
  @Override
  public void notifyObservers(Object arg) {
    super.notifyObservers(arg);
    deleteObservers();
  }
}
