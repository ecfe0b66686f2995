/*
 * Client screen for a container menu that manages energy networks: a paged network list on the
 * left, a name field, and a right-hand panel showing players, one player's rights, pending
 * invitations or public-charging limits. Each server snapshot is taken in through `accept`, either
 * from the menu's polled copy in `containerTick` or by direct call, and stored in `state`. Every
 * widget is then thrown away and rebuilt from `state` plus the local view flags. Any action goes
 * out as a payload carrying the container id, session and revisions. It then sets `pending`, which
 * disables input until the next accepted snapshot clears it.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.access.NetworkAccessMenu;
import com.cynovio.powerworks.access.NetworkActionPayload;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.access.NetworkPublicChargingPayload;
import com.cynovio.powerworks.access.NetworkSnapshotPayload;
import com.cynovio.powerworks.access.PublicChargingEditor;
import com.cynovio.powerworks.access.PublicChargingInputs;
import com.cynovio.powerworks.access.PublicChargingPolicy;
import com.cynovio.powerworks.access.PublicChargingSettings;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public final class NetworkAccessScreen extends AbstractContainerScreen<NetworkAccessMenu> {
	/**
	 * Last accepted snapshot; while null, `rebuild` creates no widgets and the labels show the
	 * loading text.
	 */
	private NetworkSnapshotPayload state;
	private EditBox name;
	private EditBox totalInput;
	private EditBox perOwnerInput;
	private EditBox reservePercent;
	private Button publicSave;
	/**
	 * Id of the player whose detail panel is open; null means the player list is shown instead.
	 */
	private java.util.UUID person;
	private int networksPage;
	private int peoplePage;
	private int invitationsPage;
	/**
	 * `charging` outranks `invitations` when `rebuild` picks the right-hand panel, and the tab
	 * buttons keep at most one of them true.
	 */
	private boolean invitations;
	private boolean create;
	/**
	 * True from any send until the next accepted snapshot; `button` and the edit boxes read it to
	 * start inactive, and both send methods refuse to send while it is set.
	 */
	private boolean pending;
	private boolean charging;
	private final PublicChargingEditor publicEditor = new PublicChargingEditor();
	/**
	 * Most recent parse failure of the three charging fields, or null when they parse; it drives
	 * the field colours, the save button and the status line.
	 */
	private PublicChargingInputs.ValidationException publicError;

	public NetworkAccessScreen(NetworkAccessMenu menu, Inventory inventory, Component title) {
		// Background size 304 by 238; every widget offset below is relative to `leftPos`/`topPos`
		// inside this area.
		super(menu, inventory, title, 304, 238);
	}

	@Override protected void init() { super.init(); rebuild(); }
	@Override protected void containerTick() {
		super.containerTick();
		// Snapshots are compared by reference, so the same object is never accepted twice on
		// consecutive ticks.
		if (menu.clientSnapshot() != null && menu.clientSnapshot() != state) accept(menu.clientSnapshot()); }

	public void accept(NetworkSnapshotPayload next) {
		// `&&` binds tighter than `||`: a snapshot for another container is always dropped, and
		// one from another session is dropped only once a state exists.
		if (next.menu() != menu.containerId || state != null && !state.session().equals(next.session())) return;
		// The first snapshot, or one selecting a different network, counts as a selection change.
		boolean changed = state == null || !Objects.equals(state.selected(), next.selected());
		// When the editor reports a new policy, the number fields are forgotten so the next
		// rebuild neither restores their focus nor reuses their text, and the stale error is
		// cleared.
		boolean policyChanged = publicEditor.accept(next.selected(), next.publicChargingSettings());
		if (policyChanged) {
			totalInput = null;
			perOwnerInput = null;
			reservePercent = null;
			publicError = null;
		}
		// A fresh snapshot ends the wait started by `send`/`sendPublic`, re-enabling the widgets
		// built below.
		state = next; pending = false;
		// Clearing `name` makes the rebuild load the newly selected network's name instead of the
		// old draft.
		if (changed) { person = null; peoplePage = 0; create = false; name = null; }
		// Drops a player who left the list; otherwise `personDetail` would fail in `orElseThrow`.
		if (person != null && state.people().stream().noneMatch(p -> p.id().equals(person))) person = null;
		rebuild();
	}
	private void rebuild() {
		// Text and focus of the widgets are captured before `clearWidgets` so typing survives a
		// rebuild.
		String draft = name == null ? null : name.getValue(); boolean focused = name != null && name.isFocused();
		// Remembers which number field had focus so it survives the widget rebuild
		int numberFocus = totalInput != null && totalInput.isFocused() ? 1
				: perOwnerInput != null && perOwnerInput.isFocused() ? 2
				: reservePercent != null && reservePercent.isFocused() ? 3 : 0;
		// The field references still point at the removed boxes when `state` is null, which is why
		// the draft and focus were read first.
		clearWidgets(); if (state == null) return;
		var networks = state.networks();
		// Five networks per page; with 11 networks the last page index is (11-1)/5 = 2, and with
		// none Java's truncating division gives 0.
		networksPage = Math.clamp(networksPage, 0, Math.max(0, (networks.size() - 1) / 5));
		for (int row = 0; row < 5 && networksPage * 5 + row < networks.size(); row++) {
			var n = networks.get(networksPage * 5 + row);
			// "> " marks the selected network and "* " the default one, e.g. "> * Base" when both
			// apply.
			String label = (n.id().equals(state.selected()) ? "> " : "") + (n.id().equals(state.home()) ? "* " : "") + n.name();
			// The label is cut to 78 pixels; the tooltip carries the full name and the default
			// hint.
			button(8, 30 + row * 20, 88, 18, shortened(label, 78), () -> send(NetworkActionPayload.Action.SELECT, n.id(), "", false))
				.setTooltip(Tooltip.create(Component.literal(n.name()).append(n.id().equals(state.home())
					? Component.translatable("gui.powerworks.network.default_hint") : Component.empty())));
		}
		Button previous = button(8, 134, 42, 18, Component.literal("<"), () -> { networksPage--; rebuild(); });
		// `&=` keeps the button inactive if `button` already disabled it for a pending request.
		previous.active &= networksPage > 0;
		Button next = button(54, 134, 42, 18, Component.literal(">"), () -> { networksPage++; rebuild(); });
		// Active only when a later page has entries: on page 1 with 11 networks, 2*5 = 10 < 11.
		next.active &= (networksPage + 1) * 5 < networks.size();
		// Create mode starts from an empty field because `name` is nulled before the rebuild.
		button(8, 156, 88, 18, tr("new"), () -> { create = true; person = null; name = null; rebuild(); });
		if (state.device()) button(8, 178, 88, 18, tr("assign"), () -> send(NetworkActionPayload.Action.ASSIGN, null, "", false))
			.setTooltip(Tooltip.create(tr("assign_hint")));
		name = new EditBox(font, leftPos + 104, topPos + 30, 130, 18, tr("name")); name.setMaxLength(64);
		String selectedName = networks.stream().filter(n -> n.id().equals(state.selected())).map(NetworkSnapshotPayload.Network::name).findFirst().orElse("");
		// A draft kept from the previous rebuild wins over the reset value, so typed text is not
		// overwritten by the snapshot name.
		name.setValue(draft != null ? draft : create ? "" : selectedName); addRenderableWidget(name); name.active = !pending;
		if (focused) setFocused(name);
		// Create mode shows only create and cancel and returns early, so no tab or panel is built.
		if (create) {
			button(238, 30, 58, 18, tr("create"), () -> send(NetworkActionPayload.Action.CREATE, null, name.getValue(), false));
			button(104, 56, 192, 18, tr("cancel"), () -> { create = false; name = null; rebuild(); });
			return; }
		button(238, 30, 58, 18, tr("rename"), () -> send(NetworkActionPayload.Action.RENAME, null, name.getValue(), false));
		Button home = button(104, 52, 192, 18, tr(state.selected().equals(state.home()) ? "is_default" : "set_default"),
			() -> send(NetworkActionPayload.Action.DEFAULT, null, "", false));
		// The default button is disabled once the selected network already is the default.
		home.active &= !state.selected().equals(state.home());
		home.setTooltip(Tooltip.create(tr("default_hint")));
		button(104, 76, 60, 18, tr("players"), () -> { charging = false; invitations = false; person = null; rebuild(); });
		button(168, 76, 60, 18, shortened(tr("invitations_tab").getString(), 50), () -> { charging = false; invitations = true; person = null; rebuild(); })
			.setTooltip(Tooltip.create(Component.translatable("gui.powerworks.network.invitations", state.invitations().size())));
		button(232, 76, 64, 18, tr("charging_tab"), () -> { charging = true; invitations = false; person = null; rebuild(); })
			.setTooltip(Tooltip.create(tr("public_hint")));
		// Panel precedence: charging form, then invitations, then one player's detail, then the
		// player list.
		if (charging) chargingForm(numberFocus); else if (invitations) invitationList(); else if (person != null) personDetail(); else peopleList();
	}
	private void chargingForm(int focus) {
		// Field values come from the editor's draft, not from the snapshot settings, so unsaved
		// edits survive rebuilds.
		PublicChargingEditor.Draft draft = publicEditor.draft();
		PublicChargingSettings settings = state.publicChargingSettings();
		totalInput = numberField(119, "public_total", draft.totalInput());
		perOwnerInput = numberField(141, "public_owner", draft.perOwnerInput());
		reservePercent = numberField(163, "public_reserve", draft.reservePercent());
		// Responders are attached after `setValue`, so filling the boxes does not validate; the
		// explicit call below does it once.
		totalInput.setResponder(ignored -> validatePublic()); perOwnerInput.setResponder(ignored -> validatePublic());
		reservePercent.setResponder(ignored -> validatePublic());
		publicSave = button(104, 186, 94, 18, tr(settings.enabled() ? "public_save" : "public_enable"), () -> {
			try {
				// `submit(true)` throws when the draft does not parse; the catch just refreshes
				// the per-field feedback.
				sendPublic(publicEditor.submit(true));
			} catch (PublicChargingInputs.ValidationException invalid) {
				validatePublic();
			}
		});
		publicSave.setTooltip(Tooltip.create(tr("public_hint")));
		Button disable = button(202, 186, 94, 18, tr("public_disable"), () -> sendPublic(publicEditor.submit(false)));
		// Disabling is offered only while public charging is enabled in the snapshot.
		disable.active &= settings.enabled(); disable.setTooltip(Tooltip.create(tr("public_disable_hint")));
		validatePublic();
		// Focus code 1, 2 or 3 was recorded in `rebuild` before the old boxes were cleared.
		if (focus != 0) setFocused(focus == 1 ? totalInput : focus == 2 ? perOwnerInput : reservePercent);
	}
	private EditBox numberField(int y, String label, String value) {
		EditBox box = new EditBox(font, leftPos + 207, topPos + y, 89, 18, tr(label)); box.setMaxLength(64);
		box.setValue(value); box.active = !pending;
		// This hint tooltip is replaced by an error message whenever `validatePublic` finds a
		// problem in this field.
		box.setTooltip(Tooltip.create(tr(label + "_hint")));
		return addRenderableWidget(box);
	}
	private void validatePublic() {
		// Nothing to validate before `chargingForm` has built all three boxes, for example right
		// after `accept` nulled them.
		if (totalInput == null || perOwnerInput == null || reservePercent == null) return;
		// Copies the raw texts into the editor's draft, which is what `submit` and the next
		// `chargingForm` read.
		publicEditor.draft(totalInput.getValue(), perOwnerInput.getValue(), reservePercent.getValue());
		try {
			publicEditor.draft().parse();
			publicError = null;
		} catch (PublicChargingInputs.ValidationException invalid) {
			publicError = invalid;
		}
		// Save is usable only with no pending request and a draft that parses.
		if (publicSave != null) publicSave.active = !pending && publicError == null;
		publicFieldFeedback(totalInput, PublicChargingInputs.Field.TOTAL, "public_total");
		publicFieldFeedback(perOwnerInput, PublicChargingInputs.Field.PER_OWNER, "public_owner");
		publicFieldFeedback(reservePercent, PublicChargingInputs.Field.RESERVE, "public_reserve");
	}
	private void publicFieldFeedback(EditBox box, PublicChargingInputs.Field field, String label) {
		PublicChargingInputs.Reason reason = publicError == null ? null : publicError.reason(field);
		// Fields named by the error get the alternate text colour; the others keep the normal one.
		box.setTextColor(reason == null ? 0xFFE0E0E0 : 0xFFFF7777);
		box.setTooltip(Tooltip.create(reason == null ? tr(label + "_hint") : publicErrorMessage(reason, field)));
	}
	private net.minecraft.network.chat.Component publicErrorMessage(
			PublicChargingInputs.Reason reason, PublicChargingInputs.Field field) {
		// Field-to-key mapping shared with the labels in `chargingForm` and `extractLabels`.
		String label = switch (field) {
			case TOTAL -> "public_total";
			case PER_OWNER -> "public_owner";
			case RESERVE -> "public_reserve";
		};
		// The decimal and range reasons name the offending field; the other two messages are
		// fixed.
		return switch (reason) {
			case DECIMAL_REQUIRED ->
				Component.translatable("gui.powerworks.network.status.public_decimal_required", tr(label));
			case LIMIT_RANGE ->
				Component.translatable("gui.powerworks.network.status.public_limit_range", tr(label));
			case OWNER_EXCEEDS_TOTAL -> tr("status.public_owner_exceeds_total");
			case RESERVE_RANGE -> tr("status.public_reserve_range");
		};
	}
	private void sendPublic(PublicChargingSettings settings) {
		if (state == null || pending) return;
		// The payload carries the remembered policy together with the enabled flag, plus all three
		// revisions and the selected network.
		PublicChargingPolicy policy = settings.remembered();
		ClientPlayNetworking.send(new NetworkPublicChargingPayload(menu.containerId, state.session(),
			state.aclRevision(), state.managementRevision(), state.publicRevision(), state.selected(),
			settings.enabled(), (int) policy.totalInput(), (int) policy.perOwnerInput(), policy.reservePercent()));
		// Rebuilding right away turns every widget inactive while the server answers.
		pending = true; rebuild();
	}
	private void peopleList() {
		// Four players per page; nine players give pages 0 to (9-1)/4 = 2.
		var people = state.people(); peoplePage = Math.clamp(peoplePage, 0, Math.max(0, (people.size() - 1) / 4));
		for (int row = 0; row < 4 && peoplePage * 4 + row < people.size(); row++) {
			var p = people.get(peoplePage * 4 + row);
			// Row status picks the first that applies: invited, sharing energy, online, offline;
			// the tooltip shows only online state.
			button(104, 98 + row * 20, 192, 18, shortened(p.name() + " · " + tr(p.pending() != null ? "invited"
				: p.energy() ? "sharing" : p.online() ? "online" : "offline").getString(), 180), () -> { person = p.id(); rebuild(); })
				.setTooltip(Tooltip.create(Component.literal(p.name()).append(" · ").append(tr(p.online() ? "online" : "offline"))));
		}
		// Page changes go through `pagination`, and the clamp above corrects any out-of-range
		// index on the next rebuild.
		pagination(peoplePage, (peoplePage + 1) * 4 < people.size(), () -> peoplePage--, () -> peoplePage++);
	}
	private void invitationList() {
		// Two invitations per page, rows 40 pixels apart so `extractLabels` can draw sender and
		// network above each button pair.
		var offers = state.invitations(); invitationsPage = Math.clamp(invitationsPage, 0, Math.max(0, (offers.size() - 1) / 2));
		for (int row = 0; row < 2 && invitationsPage * 2 + row < offers.size(); row++) {
			var offer = offers.get(invitationsPage * 2 + row); int y = 119 + row * 40;
			button(104, y, 94, 18, tr("accept"), () -> send(NetworkActionPayload.Action.ACCEPT, offer.id(), "", false))
				.setTooltip(Tooltip.create(tr("accept_hint")));
			button(202, y, 94, 18, tr("decline"), () -> send(NetworkActionPayload.Action.DECLINE, offer.id(), "", false));
		}
		pagination(invitationsPage, (invitationsPage + 1) * 2 < offers.size(), () -> invitationsPage--, () -> invitationsPage++);
	}
	private void personDetail() {
		// `accept` clears `person` when the player disappears, so this lookup finds a match.
		var p = state.people().stream().filter(v -> v.id().equals(person)).findFirst().orElseThrow();
		// With an outstanding invitation the button cancels it, targeting the invitation's id;
		// otherwise it invites the player by id.
		button(104, 118, 192, 18, tr(p.pending() != null ? "cancel_invitation" : "invite"), () -> send(p.pending() != null
			? NetworkActionPayload.Action.CANCEL : NetworkActionPayload.Action.INVITE, p.pending() != null ? p.pending() : p.id(), "", false))
			.setTooltip(Tooltip.create(tr("invite_hint")));
		// Each right is one bit of the `rights` mask; the buttons below send the negated flag,
		// toggling it.
		boolean view = (p.rights() & NetworkPermission.VIEW.bit()) != 0, operate = (p.rights() & NetworkPermission.OPERATE.bit()) != 0;
		button(104, 140, 192, 18, permission("view", view), () -> send(NetworkActionPayload.Action.VIEW, p.id(), "", !view))
			.setTooltip(Tooltip.create(tr("view_hint")));
		button(104, 162, 192, 18, permission("operate", operate), () -> send(NetworkActionPayload.Action.OPERATE, p.id(), "", !operate))
			.setTooltip(Tooltip.create(tr("operate_hint")));
		button(104, 186, 94, 18, tr("back"), () -> { person = null; rebuild(); });
		button(202, 186, 94, 18, tr("revoke"), () -> send(NetworkActionPayload.Action.REVOKE, p.id(), "", false))
			.setTooltip(Tooltip.create(tr("revoke_hint")));
	}
	private void pagination(int page, boolean more, Runnable previous, Runnable next) {
		// Both arrows share the slot used by the back and revoke buttons, so only one of these
		// layouts appears at a time.
		Button a = button(104, 186, 42, 18, Component.literal("<"), () -> { previous.run(); rebuild(); }); a.active &= page > 0;
		Button b = button(254, 186, 42, 18, Component.literal(">"), () -> { next.run(); rebuild(); }); b.active &= more;
	}
	private Component permission(String name, boolean enabled) {
		// Builds labels such as "<view>: <yes>" from translation keys.
		return tr(name).copy().append(": ").append(tr(enabled ? "yes" : "no"));
	}
	private Button button(int x, int y, int width, int height, Component title, Runnable callback) {
		// Offsets are made absolute here, so callers pass positions relative to the screen's
		// top-left corner.
		Button b = Button.builder(title, ignored -> callback.run()).bounds(leftPos + x, topPos + y, width, height).build();
		// Every button comes through here, which is how `pending` disables the whole screen.
		b.active = !pending;
		return addRenderableWidget(b);
	}
	private void send(NetworkActionPayload.Action action, java.util.UUID target, String text, boolean enabled) {
		// Blocks a second request until the answer to the first has been accepted.
		if (state == null || pending) return;
		ClientPlayNetworking.send(new NetworkActionPayload(menu.containerId, state.session(),
			state.aclRevision(), state.managementRevision(), action, target, text, enabled));
		pending = true;
		rebuild();
	}

	@Override public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partial) {
		super.extractBackground(guiGraphics, mouseX, mouseY, partial);
		int x = leftPos, y = topPos;
		// Layers: outer frame, light inner border, grey panel, then a divider between the two
		// columns and a dark status strip along the bottom.
		guiGraphics.fill(x, y, x + imageWidth, y + imageHeight, 0xFF202326);
		guiGraphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFFEEEEEE);
		guiGraphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, 0xFFC6C6C6);
		guiGraphics.fill(x + 100, y + 25, x + 101, y + 206, 0xFF82898B);
		guiGraphics.fill(x + 8, y + 209, x + imageWidth - 8, y + imageHeight - 7, 0xFF344751);
	}
	@Override protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
		// Label coordinates are relative to the screen origin, matching the widget offsets.
		guiGraphics.text(font, title, 8, 8, 0xFF303535, false);
		guiGraphics.text(font, tr("networks"), 8, 20, 0xFF303535, false);
		guiGraphics.text(font, tr(create ? "new_name" : "name"), 104, 20, 0xFF303535, false);
		// Without a snapshot only the headings and the loading line are drawn.
		if (state == null) { guiGraphics.text(font, tr("loading"), 104, 100, 0xFF303535, false); return; }
		if (create) wrapped(guiGraphics, tr("create_hint"), 104, 84, 192, 4);
		else if (charging) {
			// The on/off line reads `publicCharging()`, while the form reads
			// `publicChargingSettings()`.
			guiGraphics.text(font, shortened(tr(state.publicCharging().enabled() ? "public_on" : "public_off").getString(), 192), 104, 102, 0xFF303535, false);
			guiGraphics.text(font, tr("public_total"), 104, 124, 0xFF303535, false);
			guiGraphics.text(font, tr("public_owner"), 104, 146, 0xFF303535, false);
			guiGraphics.text(font, tr("public_reserve"), 104, 168, 0xFF303535, false);
		} else if (invitations) {
			for (int row = 0; row < 2 && invitationsPage * 2 + row < state.invitations().size(); row++) {
				var o = state.invitations().get(invitationsPage * 2 + row);
				guiGraphics.text(font, shortened(o.sender() + " · " + o.network(), 192), 104, 101 + row * 40, 0xFF303535, false);
			}
			if (state.invitations().isEmpty()) wrapped(guiGraphics, tr("no_invitations"), 104, 102, 192, 3);
		} else if (person != null) { var p = state.people().stream().filter(v -> v.id().equals(person)).findFirst().orElseThrow();
			guiGraphics.text(font, shortened(p.name(), 192), 104, 102, 0xFF303535, false);
		} else if (state.people().isEmpty()) wrapped(guiGraphics, tr("no_players"), 104, 102, 192, 3);
		// Status precedence: waiting for the server, then a charging-form error while that tab is
		// open, then the snapshot's own status key.
		net.minecraft.network.chat.Component status = pending ? tr("status.waiting")
			: charging && publicError != null ? publicErrorMessage(publicError.reason(), publicError.field())
			: tr("status." + state.status());
		// Long statuses wrap at 280 pixels, one line every 10 pixels inside the bottom strip.
		var statusLines = font.split(status, 280);
		for (int i = 0; i < statusLines.size(); i++)
			guiGraphics.text(font, statusLines.get(i), 12, 211 + i * 10, 0xFFEAF1F4, false);
	}
	private void wrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int limit) {
		var lines = font.split(text, width);
		// Lines past `limit` are dropped so the text cannot run into the widgets below.
		for (int i = 0; i < Math.min(limit, lines.size()); i++) g.text(font, lines.get(i), x, y + i * 10, 0xFF303535, false);
	}
	/**
	 * Cuts the text to the pixel width without adding an ellipsis.
	 */
	private Component shortened(String text, int width) { return Component.literal(font.plainSubstrByWidth(text, width)); }
	/**
	 * Every screen key lives under the `gui.powerworks.network.` prefix.
	 */
	private static Component tr(String name) { return Component.translatable("gui.powerworks.network." + name); }
}
