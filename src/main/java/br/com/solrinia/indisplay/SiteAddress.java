package br.com.solrinia.indisplay;

import java.net.URI;
import java.util.Locale;

final class SiteAddress {
    static String normalize(String raw) throws Exception {
        String value = raw.trim();
        if (!value.contains("://")) value = "https://" + value;
        URI uri = new URI(value);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo()!=null ||
                uri.getQuery()!=null || uri.getFragment()!=null) {
            throw new Exception("Informe o domínio do site, por exemplo xxx.com.br.");
        }
        String path = uri.getPath()==null ? "" : uri.getPath().replaceAll("/+$","").replaceAll("/indisplay$", "");
        return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT), uri.getPort(), path, null, null)
                .toASCIIString();
    }

    static String withWww(String base) throws Exception {
        URI original = new URI(base);
        if (original.getHost().startsWith("www.")) return base;
        return new URI("https", null, "www." + original.getHost(), original.getPort(),
                original.getPath(), null, null).toASCIIString();
    }

    static String redirect(String original, String base, String location) throws Exception {
        URI source = new URI(original);
        // A relative location resolves against base, so a path-only redirect keeps the host and
        // passes.
        URI destination = new URI(base).resolve(location);
        if (!"https".equalsIgnoreCase(destination.getScheme()) || destination.getHost()==null ||
                destination.getUserInfo()!=null || destination.getPort()!=source.getPort() ||
                !host(source.getHost()).equals(host(destination.getHost()))) {
            throw new Exception("O site redirecionou para outro domínio. Informe o domínio final para conectar.");
        }
        return destination.toASCIIString();
    }

    static String host(String host) {
        return host.toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "");
    }

    static String baseFrom(String configuredUrl) throws Exception {
        URI uri = new URI(configuredUrl);
        return normalize(new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null)
                .toString());
    }
}
