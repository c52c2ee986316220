package br.edu.belrania.cm.saa.security;

import java.nio.charset.StandardCharsets;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

/**
 * Classe de apoio para a comunicação com o servidor LDAP: conexão, pesquisa
 * de entradas e autenticação de usuários.
 *
 */
public class LDAPManager {

    private final String host;
    private final String searchBase;
    /**
     * Stays null until connect(); every other method uses it without a check, so connect() must
     * run first.
     */
    private LDAPConnection connection;
    /**
     * Replaced by each search(), so nextEntry() always reads from the latest search.
     */
    private LDAPSearchResults results;

    /**
     * @param host {@link String} representando endereço IP ou hostname do
     * servidor LDAP; aceita também a forma host:porta.
     * @param searchBase {@link String} com o caminho LDAP base para pesquisa.
     */
    public LDAPManager(String host, String searchBase) {
        this.host = host;
        this.searchBase = searchBase;
    }

    /**
     * Conecta ao servidor LDAP na porta padrão.
     *
     * @throws LDAPException Será lançada se não for possível conectar.
     */
    public void connect() throws LDAPException {
        connection = new LDAPConnection();
        connection.connect(host, LDAPConnection.DEFAULT_PORT);
    }

    /**
     * Pesquisa as entradas abaixo do caminho base (toda a subárvore).
     *
     * @param filter {@link String} com o filtro LDAP da pesquisa.
     * @param attributes atributos a retornar; null para todos.
     * @return true se alguma entrada foi encontrada.
     * @throws LDAPException Será lançada se houver algum erro na pesquisa.
     */
    public boolean search(String filter, String[] attributes) throws LDAPException {
        // Passing false for typesOnly returns attribute values as well as names.
        results = connection.search(searchBase, LDAPConnection.SCOPE_SUB, filter, attributes, false);
        // This only reports whether an entry is waiting; it does not consume it, so nextEntry()
        // still returns the first entry.
        return results.hasMore();
    }

    /**
     * Pesquisa as entradas cujo uid é o valor informado, com todos os
     * atributos.
     *
     * @param uid {@link String} com o uid pesquisado.
     * @return true se alguma entrada foi encontrada.
     * @throws LDAPException Será lançada se houver algum erro na pesquisa.
     */
    public boolean search(String uid) throws LDAPException {
        return search("(uid=" + uid + ")", null);
    }

    /**
     * @return A próxima entrada encontrada pela última pesquisa.
     * @throws LDAPException Será lançada se houver algum erro na pesquisa.
     */
    public LDAPEntry nextEntry() throws LDAPException {
        // Call this only after a search() that returned true, or after checking that more entries
        // remain.
        return results.next();
    }

    /**
     * Autentica (bind LDAP v3) no servidor com o DN e a senha informados.
     *
     * @param dn {@link String} com o DN do usuário.
     * @param password {@link String} com a senha do usuário.
     * @return true se autenticado; false se a senha for vazia (o servidor
     * aceitaria o bind como anônimo) ou se o servidor recusar as credenciais.
     * @throws LDAPException Será lançada em qualquer outro erro.
     */
    public boolean login(String dn, String password) throws LDAPException {
        // This check must stay ahead of the bind. LDAP treats a simple bind with an empty password
        // as unauthenticated and succeeds, which would log anyone in. A null password throws
        // NullPointerException.
        if (password.isEmpty()) {
            return false;
        }
        try {
            // A successful bind changes the identity of this connection to dn. Searches made
            // afterwards on the same connection run as that user.
            connection.bind(LDAPConnection.LDAP_V3, dn, password.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (LDAPException e) {
            // Only a refused password maps to false. Any other failure, such as an unreachable
            // server, propagates so callers can tell it apart from a wrong password.
            if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Desconecta do servidor LDAP.
     *
     * @throws LDAPException Será lançada se houver algum erro ao desconectar.
     */
    public void disconnect() throws LDAPException {
        connection.disconnect();
    }
}
