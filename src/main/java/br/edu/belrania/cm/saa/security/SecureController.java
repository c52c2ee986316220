package br.edu.belrania.cm.saa.security;

import br.edu.belrania.cm.saa.security.exceptions.PermissionException;

import com.novell.ldap.LDAPException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/**
 * Classe de apoio das funções de controle de acesso. Provê as funções do fluxo
 * de autenticação do usuário.
 *
 */
public class SecureController {
    
    //Constantes referentes aos algoritmos para a realização do hash da senha.
    public static final int SHA256 = 1;
    public static final int SHA512 = 2;
    //Variaveis do método
    private boolean rememberMe = false;
    private String username;
    private String password;
    private String loginDN;
    private String fullName;
    private DefaultSAAJdbcRealm realm;
    private int hashAlgoritm = SHA256;
    /**
     * Milliseconds passed to the session on login: 600000 ms is 10 minutes.
     */
    private long timeout = 600000;

    /**
     * Construtor simples desta classe.
     *
     * @param jdbcRealm O realm ao qual será utilizado para a autenticação.
     */
    public SecureController(DefaultSAAJdbcRealm jdbcRealm) {
        // A null realm falls back to the default one, so realm is never null.
        if (jdbcRealm != null) {
            realm = jdbcRealm;
        } else {
            realm = new DefaultSAAJdbcRealm();
        }
    }
    
    /**
     * Construtor vazio que irá instanciar o realm padrão.
     */
    public SecureController() {
        realm = new DefaultSAAJdbcRealm();
    }

    /**
     * @return Retorna a política de expiração de sessão. true para memorizar o
     * usuário, false para expirar o usuário remoto.
     */
    public boolean isRememberMe() {
        return rememberMe;
    }

    /**
     * @param rememberMe Seta a política de expiração de sessão. true para memorizar
     * o usuário, false para expirar o usuário remoto.
     */
    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    /**
     * @return Retorna a senha do usuario.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password senha do usuario.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return Retorna o nome de usuário para acesso ao sistema.
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username Seta o username do usuario.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return Algoritmo utilizado para realizar o hash das senhas.
     */
    public int getHashAlgoritm() {
        return hashAlgoritm;
    }

    /**
     * @param hashAlgoritm Seta a utilização do SHA-256 ou SHA-512 para encriptação
     * se senhas do SAA.
     */
    public void setHashAlgoritm(int hashAlgoritm) {
        this.hashAlgoritm = hashAlgoritm;
    }

    /**
     * @return the timeout
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
    /**
     * Este método fará a autenticação do usuário no servidor LDAP. Durante tal
     * processo verifica se a conta do usuário existe; caso não exista será
     * lançada uma exception.
     *
     * Ao final do processo, se a senha estiver correta, a senha será eliminada
     * da memória e o login no sistema local será realizado.
     *
     * @param host {@link String} representando endereço IP ou hostname do
     * servidor LDAP.
     * @param searchBase {@link String} com o caminho LDAP base para pesquisa do
     * usuário.
     * @throws com.novell.ldap.LDAPException Será lançada se houver algum erro
     * durante a comunicação com o servidor LDAP.
     * @throws org.apache.shiro.authc.UnknownAccountException Indica que esta
     * conta não existe.
     * @throws org.apache.shiro.authc.IncorrectCredentialsException Indica que a
     * senha está incorreta.
     */
    public void loginLdap(String host, String searchBase) throws UnknownAccountException, IncorrectCredentialsException, LDAPException, Exception {

        LDAPManager ldapManager = new LDAPManager(host, searchBase);
        // Called before the try, so the finally block only runs once a connection was made.
        ldapManager.connect();
        try {
            // String.valueOf makes a null username search for "null"; escaping keeps the value
            // from altering the filter.
            String filter = "(uid=" + escapeLdapFilter(String.valueOf(username)) + ")";
            if (ldapManager.search(filter, null)) {
                // Only the first matching entry is used.
                loginDN = ldapManager.nextEntry().getDN();
                // The bind with the found DN and the given password is what checks the password.
                if (ldapManager.login(loginDN, password)) {
                    ldapManager.search("a1028294");
                    ldapManager.disconnect();
                    // login() then hashes this empty string, so the local realm must accept the
                    // hash of an empty password for LDAP users.
                    password = "";
                    login();
                } else {
                    throw new IncorrectCredentialsException("Senha incorreta.");
                }
            } else {
                throw new UnknownAccountException("Não existe conta com este login.");
            }
        } finally {
            ldapManager.disconnect();
        }
    }

    /**
     * Escapa os caracteres especiais de um valor usado em filtro LDAP.
     *
     * @param value valor a ser escapado.
     * @return valor escapado.
     */
    private static String escapeLdapFilter(String value) {
        // Each filter metacharacter becomes a backslash and two hex digits, e.g. "a*(b)" becomes
        // "a\2a\28b\29"; a null value throws NullPointerException.
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Este método faz as verificações de login no sistema local por meio do
     * realm. A senha é convertida em hash conforme o algoritmo escolhido antes
     * da autenticação.
     *
     * @throws UnknownAccountException Exception lançada caso a conta do usuario
     * não exista no sistema.
     * @throws IncorrectCredentialsException Exception lançada caso a senha esteja
     * incorreta.
     * @throws Exception Exception caso o usuário não possua permissão de acesso
     * ou o servidor de autenticação esteja indisponível/ inoperante.
     */
    public void login() throws UnknownAccountException, IncorrectCredentialsException, Exception {
        // Roles are checked before credentials, so an unknown login or a SQL error ends in
        // PermissionException rather than UnknownAccountException.
        if (hasSystemPermission(username)) {
            // Overwrites the field, so a second call would hash the hash; the result must match
            // the stored Criptografia output.
            password = hashPassword(password);
            UsernamePasswordToken token = new UsernamePasswordToken(username, password, rememberMe);
            Subject subject = SecurityUtils.getSubject();
            subject.login(token);
            // Clears the token's copy of the password once the subject is authenticated.
            token.clear();
            Session session = subject.getSession();
            // May be null when the name is missing or the query fails; it is stored as is.
            fullName = realm.getNameForUser(username);
            session.setAttribute("userFullName", fullName);
            session.setAttribute("user", username);
            session.setTimeout(timeout);
            // Cleared after success; from here on only the session keeps the login.
            username = null;
        } else {
            throw new PermissionException("Você não possui permissão para acessar este sistema");
        }
    }

    /**
     * Desconecta o usuario do sistema local.
     */
    public void logout() {
        Subject subject = SecurityUtils.getSubject();
        if (subject != null) {
            subject.logout();
        }
    }

    /**
     * Testa se o usuário possui permissão de acesso ao sistema local a partir
     * da resposta de uma {@link List} vinda do banco de dados que foi
     * requisitada com a função getRoleNamesForUser de um objeto
     * DefaultSAAJdbcRealm.Caso a lista esteja vazia, o usuário não possui
     * permissão para acessar o sistema.
     *
     * @param username {@link String} contendo o email/username do usuário.
     * @return Um {@link boolean} que indica o status da permissão.
     */
    private boolean hasSystemPermission(String username) {
        // An empty list, including one returned after a SQL error, means no access.
        return !realm.getRoleNamesForUser(username).isEmpty();
    }

    /**
     * Este método fará a criptografia da senha do usuario.
     *
     * @param pass senha do usuario.
     * @return senha do usuario criptografada.
     */
    private String hashPassword(String pass) {
        Criptografia cripto = new Criptografia();
        //Prepara o retorno do método com base no algoritmo escolhido.
        switch (hashAlgoritm) {
            case SHA256:
                return cripto.encriptarSha256Hash(pass);
            case SHA512:
                return cripto.encriptarSha512Hash(pass);
            // Unknown algorithm codes fall back to SHA-256.
            default:
                return cripto.encriptarSha256Hash(pass);
        }
    }
}
