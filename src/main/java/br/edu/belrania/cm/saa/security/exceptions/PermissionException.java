package br.edu.belrania.cm.saa.security.exceptions;

/**
 * Exception lançada quando o usuário não possui permissão de acesso ao
 * sistema, ou seja, nenhum papel no sistema local.
 *
 */
public class PermissionException extends Exception {

    /**
     * @param message {@link String} com a mensagem que descreve o erro.
     */
    public PermissionException(String message) {
        // This is a checked exception, and its message is what Exemplo prints when a login is
        // refused.
        super(message);
    }
}
