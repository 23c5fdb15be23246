package com.velnelio.shelly.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.repositories.UserRepository;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WalletActivityTest extends ShellyTestBase {

    @Test
    public void showsTheUsersCardsWithValueInfoAndLink() {
        signUp("wallet@example.com", "secret123");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        RecyclerView cards = wallet.findViewById(R.id.recyclerView);
        await(() -> cards.getAdapter().getItemCount() == 2);
        idle();
        View card = cards.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Shelly card", text(card, R.id.titleTextView));
        assertEquals("Member : " + UserRepository.INSTANCE.getCurrentUid(), text(card, R.id.pointsTextView));
        card.findViewById(R.id.infoButton).performClick();
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Show it at partner shops.", ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Partners", text(card, R.id.actionButton));
        card.findViewById(R.id.actionButton).performClick();
        assertEquals("https://partners.example", shadowOf(wallet).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.actionButton).getVisibility());
    }

    @Test
    public void withoutASessionTellsToTryAgain() {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        await(() -> "Error: try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) wallet.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
