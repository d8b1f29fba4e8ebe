/*
 * Azure flavour of Acl exposing a container access control, with private access as default.
 */
package solrafen.clouds.winazure.blob;

import solrafen.frameworks.acl.Acl;

import org.soyatec.windowsazure.blob.IContainerAccessControl;

public interface AzureAcl extends Acl {

	IContainerAccessControl DEFAULT_ACL = IContainerAccessControl.Private;

	IContainerAccessControl getAccessControlList();
}
