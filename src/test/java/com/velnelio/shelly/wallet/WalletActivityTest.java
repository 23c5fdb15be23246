package com.velnelio.shelly.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aReboundRowShowsOnlyItsOwnCard() {
        signUp("rebind@example.com", "secret123");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        RecyclerView cards = wallet.findViewById(R.id.recyclerView);
        await(() -> cards.getAdapter().getItemCount() == 2);
        idle();
        RecyclerView.ViewHolder shelly = cards.findViewHolderForAdapterPosition(0), museum = cards.findViewHolderForAdapterPosition(1);
        assertEquals(View.GONE, museum.itemView.findViewById(R.id.infoButton).getVisibility());
        museum.itemView.performClick(); // its link has no scheme
        assertEquals("https://museums.example/pass", shadowOf(wallet).getNextStartedActivity().getDataString());

        RecyclerView.Adapter adapter = cards.getAdapter(); // rows recycled as the list scrolls
        adapter.bindViewHolder(museum, 0);
        adapter.bindViewHolder(shelly, 1);
        assertEquals(View.VISIBLE, museum.itemView.findViewById(R.id.infoButton).getVisibility());
        assertEquals(View.VISIBLE, museum.itemView.findViewById(R.id.actionButton).getVisibility());
        museum.itemView.performClick();
        assertNull(shadowOf(wallet).getNextStartedActivity());
        assertEquals("", text(shelly.itemView, R.id.pointsTextView));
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
