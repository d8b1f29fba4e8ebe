package org.soyatec.windowsazure.error;

/**
 * Small replacement of the Azure SDK type, written for this project. BlobStorageRest maps the
 * service's x-ms-error-code to these; a code with no constant of its own is ServiceBadResponse.
 */
public enum StorageErrorCode {
    AccessDenied,
    AccountNotFound,
    AuthenticationFailure,
    BlobNotFound,
    ContainerNotFound,
    ResourceAlreadyExists,
    ResourceNotFound,
    ServiceBadResponse,
    ServiceInternalError,
    ServiceTimeout
}
