/*
 * Tests AccountExt account queries and QuickDialItem attribute getters on a started app. setUp
 * overwrites the provisioning file with two accounts and then starts the Application, so every
 * lookup sees exactly these two. acc1 is the default account with incomingCalls, and acc2 is
 * disabled, has keepAwake on and lacks incomingCalls. accountQueries covers lookup by username,
 * the default account, state filters and boolean and string property filters. quickDialItem covers
 * getters over an attribute map, clone independence and the fallback busy-lamp-field account.
 */
package cz.dorvezo.util;

import static cz.dorvezo.util.AccountExt.*;
import static cz.dorvezo.util.AccountExt.AccountFilter.*;
import static org.junit.Assert.*;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.quickdial.QuickDialItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Account queries and quick dial items on a started app. */
@RunWith(RobolectricTestRunner.class)
public class AccountQuickDialTest {
	/**
	 * acc1 has no enabled element yet is reported Enabled, and only acc2 has a username, which the
	 * username lookup depends on.
	 */
	private static final String ACCOUNTS = "<provisioning><accounts>"
			+ "<account><id>acc1</id><default>1</default><keepAwake>0</keepAwake>"
			+ "<incomingCalls>1</incomingCalls><messagePreview>full</messagePreview></account>"
			+ "<account><id>acc2</id><username>bob</username><enabled>0</enabled><keepAwake>1</keepAwake>"
			+ "<messagePreview>none</messagePreview></account></accounts></provisioning>";

	@Before
	public void setUp() throws Exception {
		// Written before Application.start so the start reads these two accounts in place of any
		// earlier provisioning.
		try (FileWriter w = new FileWriter(CloudphoneApplication.instance().getProvisioningFile())) {
			w.write(ACCOUNTS);
		}
		Application.start();
	}

	private static List<String> ids(Stream<AccountInfo> accounts) {
		// Keeps stream order, so the list assertions also check that acc1 precedes acc2.
		return accounts.map(AccountInfo::getId).collect(Collectors.toList());
	}

	@Test
	public void accountQueries() {
		// The username lookup finds acc2, the only account with a username; an unknown name gives
		// an empty Optional.
		AccountInfo bob = findAccount("bob").get();
		assertEquals("acc2 Disabled false", bob.getId() + " " + bob.getAccountState() + " " + bob.isDefault());
		assertFalse(findAccount("carol").isPresent());
		AccountInfo def = findDefaultAccount().get();
		assertEquals("acc1 Enabled true", def.getId() + " " + def.getAccountState() + " " + def.isDefault());

		assertEquals(List.of("acc1"), ids(filterAccounts(Enabled)));
		assertEquals(List.of("acc2"), ids(filterAccounts(Disabled)));
		// All keeps provisioning order.
		assertEquals(List.of("acc1", "acc2"), ids(filterAccounts(All)));

		// keepAwake is 1 on acc2 and 0 on acc1, so each filter returns exactly one account.
		assertEquals(List.of("acc2"), ids(filterAccountsWithEnabledBoolProp(All, "keepAwake")));
		assertEquals(List.of("acc1"), ids(filterAccountsWithDisabledBoolProp(All, "keepAwake")));
		// acc2 lacks it: a missing property does not count as off
		assertEquals(List.of(), ids(filterAccountsWithDisabledBoolProp(All, "incomingCalls")));
		// acc1's messagePreview is "full", so only acc2 passes the "none" predicate.
		assertEquals(List.of("acc2"), ids(filterAccountsByStringProp(All, "messagePreview", "none"::equals)));
	}

	@Test
	public void quickDialItem() {
		QuickDialItem item = new QuickDialItem(new MergeableNodeAttributes(Map.of("displayName", "Bob", "label", "Mobile",
				"uri", "sip:bob@sip.example.test", "itemPriority", "3", "fileId", "f1", "fileExt", "png",
				"downloadedPortrait", "p1", "downloadedPortraitExt", "jpg", "imported", "1")));
		// One joined string checks every getter at once; "3" comes back as the int 3 from
		// getItemPriority.
		assertEquals("Bob Mobile sip:bob@sip.example.test 3 f1.png p1.jpg", item.getDisplayName() + " " + item.getLabel()
				+ " " + item.getUri() + " " + item.getItemPriority() + " " + item.getFileId() + "." + item.getFileExt()
				+ " " + item.getDownloadedPortrait() + "." + item.getDownloadedPortraitExt());
		assertTrue(item.isImported());
		assertEquals("acc1", item.getBusyLampFieldAccount()); // not set: the default account

		// Changing the original after cloning leaves the copy unchanged, so clone does not share
		// the attribute map.
		QuickDialItem copy = item.clone();
		item.getAttributes().put("displayName", "Robert");
		assertEquals("Bob", copy.getDisplayName());
		assertEquals("Robert", item.getDisplayName());

		// Without an imported attribute isImported is false, and an explicit busyLampFieldAccount
		// overrides the default-account fallback.
		QuickDialItem plain = new QuickDialItem(new MergeableNodeAttributes(Map.of("busyLampFieldAccount", "acc2")));
		assertFalse(plain.isImported());
		assertEquals("acc2", plain.getBusyLampFieldAccount());
	}
}
