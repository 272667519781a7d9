// A stand-in for the app's API server, which can't be had here: a small working server that keeps its data in memory.
//
// Run: `node stubs/server/server.js` (port from env PORT, default 8088; listens on localhost only).
// Node 20, no npm packages: only the built-in http, fs, path, url and os (for the temp folder of uploads).
// At each start it loads a fresh copy of seed.json (beside this file) into memory and never writes it back.
// Uploaded bytes go to a new folder under os.tmpdir(), never into the repo.
// media/ holds the seed's tiny one-colour images; media/clip.mp4 is only a placeholder file (no ffmpeg was at hand to
// make a real clip), so it is served but does not play.
// Every request answers as the user named in the header X-User-Id (unknown or missing -> 401), except
// GET /media/<file> and GET /staticmap, which image loaders fetch without headers.
// Errors: 400 bad JSON or bad parameters, 401 no user, 403 no right, 404 not there, 405 wrong verb.
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const url = require('url');
const os = require('os');

const PORT = parseInt(process.env.PORT || '8088', 10);
const MEDIA_DIR = path.join(__dirname, 'media');
const UPLOAD_DIR = fs.mkdtempSync(path.join(os.tmpdir(), 'synetro-uploads-'));
const DEFAULT_LIMIT = 20;
const DEFAULT_NOTE_FONT_SIZE = 0.107;
const MAX_BODY = 20 * 1024 * 1024;

let db = loadSeed();
// Counts of verification emails asked for, per email (users/me/resend_verification).
let verificationRequests = {};

function loadSeed() {
    return JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
}

class HttpError extends Error {
    constructor(status, message) {
        super(message);
        this.status = status;
    }
}

function fail(status, message) {
    throw new HttpError(status, message);
}

function now() {
    return Math.floor(Date.now() / 1000);
}

// New ids count up from the highest one of the seed, so an id is never used twice (not even after a delete).
function highestNumber(prefix, ids) {
    return ids.reduce(function (max, id) {
        const m = new RegExp('^' + prefix + '(\\d+)$').exec(id);
        return m ? Math.max(max, parseInt(m[1], 10)) : max;
    }, 0);
}

const lastIds = {};

function countIds() {
    Object.assign(lastIds, {
        u: highestNumber('u', Object.keys(db.users)),
        c: highestNumber('c', db.clusters.map(function (c) { return c.id; })),
        p: highestNumber('p', db.posts.map(function (p) { return p.id; })),
        cm: highestNumber('cm', [].concat.apply([], db.posts.map(function (p) {
            return p.comments.map(function (c) { return c.id; });
        })))
    });
}
countIds();

function nextId(prefix) {
    lastIds[prefix] += 1;
    return prefix + lastIds[prefix];
}

// ---- lookups ----

function findCluster(id) {
    return db.clusters.find(function (c) { return c.id === id; });
}

function findPost(id) {
    return db.posts.find(function (p) { return p.id === id; });
}

function memberOf(cluster, userId) {
    return cluster.members.find(function (m) { return m.userId === userId; });
}

/** A member who has joined (an invitation not yet sent leaves the member pending). */
function isJoined(cluster, userId) {
    const m = memberOf(cluster, userId);
    return !!m && !m.pending;
}

function isAdmin(cluster, userId) {
    const m = memberOf(cluster, userId);
    return !!m && !m.pending && (cluster.ownerId === userId || !!m.admin);
}

/** Clusters the user sees in the list: any membership (pending too), or listed as visible to the user. */
function canSee(cluster, userId) {
    return !!memberOf(cluster, userId) || cluster.visibleTo.indexOf(userId) >= 0;
}

function visibleCluster(id, userId) {
    const c = findCluster(id);
    if (!c || !canSee(c, userId)) {
        fail(404, 'no such cluster');
    }
    return c;
}

function joinedCluster(id, userId) {
    const c = visibleCluster(id, userId);
    if (!isJoined(c, userId)) {
        fail(403, 'not a member of this cluster');
    }
    return c;
}

/** A post the user may see: it exists and the user has joined its cluster. */
function readablePost(id, userId) {
    const p = findPost(id);
    if (!p) {
        fail(404, 'no such post');
    }
    const c = findCluster(p.clusterId);
    if (!c || !canSee(c, userId)) {
        fail(404, 'no such post');
    }
    if (!isJoined(c, userId)) {
        fail(403, 'not a member of this cluster');
    }
    return p;
}

function postsOf(cluster) {
    return db.posts.filter(function (p) { return p.clusterId === cluster.id; });
}

// ---- JSON views ----

function mediaUrl(base, file) {
    return file ? base + '/media/' + encodeURIComponent(file) : null;
}

function namesOf(user) {
    const parts = String(user.name || '').trim().split(/\s+/).filter(Boolean);
    const first = parts[0] || '';
    const last = parts.length > 1 ? parts[parts.length - 1] : '';
    return {
        fullName: user.name,
        shortName: first,
        initials: ((first ? first[0] : '') + (last ? last[0] : '')).toUpperCase()
    };
}

function avatarUrlsOf(base, user) {
    return user.avatar ? { small: mediaUrl(base, user.avatar), large: mediaUrl(base, user.avatar) } : null;
}

function userJson(base, id) {
    const u = db.users[id];
    return { id: id, names: namesOf(u), avatarUrls: avatarUrlsOf(base, u) || { small: null, large: null } };
}

function usersMap(base, ids) {
    const map = {};
    ids.forEach(function (id) {
        if (id && db.users[id] && !map[id]) {
            map[id] = userJson(base, id);
        }
    });
    return map;
}

/** What the viewer may do to this member: only admins get rights; none on the viewer's own row. */
function memberPermissions(cluster, member, viewerId) {
    const perms = [];
    if (!isAdmin(cluster, viewerId) || member.userId === viewerId) {
        return perms;
    }
    const isOwner = member.userId === cluster.ownerId;
    if (!member.pending && !isOwner) {
        perms.push(member.admin ? 'demote_admin' : 'promote_admin');
    }
    if (!isOwner) {
        perms.push('remove');
    }
    return perms;
}

function memberJson(base, cluster, member, viewerId) {
    const u = db.users[member.userId];
    return {
        userId: member.userId,
        names: namesOf(u),
        avatarUrls: avatarUrlsOf(base, u),
        phone: u.phone || null,
        email: u.email || null,
        pending: !!member.pending,
        permissions: cluster ? memberPermissions(cluster, member, viewerId) : []
    };
}

/**
 * The post's images: its own picture; the static map of a location; a plain note card for a text post. An upload has
 * no full size and no full screen image until its full size has come, so the app shows its thumbnail as low resolution.
 */
function imageUrlsOf(base, post) {
    if (post.kind === 'l' && post.location) {
        const map = base + '/staticmap?center=' + post.location.latitude + ',' + post.location.longitude + '&size=640x640';
        return { thumbnail: map, medium: map, fullscreen: map, fullsize: map };
    }
    const image = mediaUrl(base, post.image || 'note.png');
    const full = post.fullsizeImage ? mediaUrl(base, post.fullsizeImage) : (post.uploaded ? null : image);
    return { thumbnail: image, medium: image, fullscreen: full, fullsize: full };
}

function postPermissions(cluster, post, viewerId) {
    const perms = [];
    const member = isJoined(cluster, viewerId);
    const admin = isAdmin(cluster, viewerId);
    if (member) {
        perms.push('favorite', 'comment');
    }
    if (post.userId === viewerId || admin) {
        perms.push('delete');
    }
    if (member && post.userId !== viewerId) {
        perms.push('flag');
    }
    if (admin && (post.kind === 'p' || post.kind === 'v')) {
        perms.push('set_banner');
    }
    return perms;
}

function postJson(base, post, viewerId) {
    const cluster = findCluster(post.clusterId);
    const joined = cluster.members.filter(function (m) { return !m.pending; }).map(function (m) { return m.userId; });
    const comments = post.comments;
    // A card shows up to five comments: all of them, or the first one, "See all" and the latest three.
    const many = comments.length > 5;
    return {
        id: post.id,
        userId: post.userId,
        kind: post.kind,
        imageUrls: imageUrlsOf(base, post),
        videoUrls: post.video ? { fullsize: mediaUrl(base, post.video) } : null,
        aspectRatio: post.aspectRatio > 0 ? post.aspectRatio : 1.0,
        animated: !!post.animated,
        overlay: post.overlay || null,
        location: post.location || null,
        commentsCount: comments.length,
        favoritesCount: post.favoritedBy.length,
        favoritedBy: post.favoritedBy.slice(),
        viewedBy: post.viewedBy.slice(),
        notViewedBy: joined.filter(function (id) { return id !== post.userId && post.viewedBy.indexOf(id) < 0; }),
        flaggedUsers: post.flaggedUsers.slice(),
        comments: {
            recentComments: comments.slice(many ? -3 : -5).map(commentJson),
            firstComment: many ? commentJson(comments[0]) : null
        },
        tags: post.tags.slice(),
        permissions: postPermissions(cluster, post, viewerId),
        uploadTime: post.uploadTime
    };
}

/** Every user a post names: uploader, commenters, likers, viewers, non-viewers and flaggers. */
function postUserIds(post, cluster) {
    let ids = [post.userId];
    post.comments.forEach(function (c) { ids.push(c.userId); });
    ids = ids.concat(post.favoritedBy, post.viewedBy, post.flaggedUsers);
    cluster.members.forEach(function (m) { if (!m.pending) { ids.push(m.userId); } });
    return ids;
}

function commentJson(c) {
    return { id: c.id, userId: c.userId, body: c.body };
}

function clusterJson(base, cluster, viewerId) {
    const banner = cluster.bannerPhotoId ? findPost(cluster.bannerPhotoId) : null;
    const unread = cluster.unread[viewerId];
    const perms = [];
    if (isJoined(cluster, viewerId) && (cluster.membersCanPost || isAdmin(cluster, viewerId))) {
        perms.push('post');
    }
    return {
        id: cluster.id,
        ownerId: cluster.ownerId,
        name: cluster.name,
        membersCount: cluster.members.filter(function (m) { return !m.pending; }).length,
        photosCount: postsOf(cluster).length,
        bannerPhotoId: banner ? banner.id : null,
        bannerImages: { banner: banner ? imageUrlsOf(base, banner).medium : null },
        bannerPhotoOriginalAssetUrl: null,
        unreadKinds: {
            totalActivityCount: unread ? unread.count : 0,
            activityDescription: unread && unread.count > 0 ? unread.description : null
        },
        permissions: perms,
        member: isJoined(cluster, viewerId),
        hasRequestedToJoin: cluster.joinRequests.indexOf(viewerId) >= 0,
        muted: cluster.mutedBy.indexOf(viewerId) >= 0,
        // Whether the viewer ever opened the cluster (POST visit); the data model reads it for the "invited" badge.
        visited: !!cluster.lastVisits[viewerId]
    };
}

/** Cluster-wide settings: "members_can_post" while plain members may post. */
function permissionSettings(cluster) {
    return cluster.membersCanPost ? ['members_can_post'] : [];
}

function clusterDetailJson(base, cluster, viewerId) {
    return {
        cluster: clusterJson(base, cluster, viewerId),
        members: cluster.members.map(function (m) { return memberJson(base, cluster, m, viewerId); }),
        permissionSettings: permissionSettings(cluster)
    };
}

function photoDetailJson(base, post, viewerId) {
    const cluster = findCluster(post.clusterId);
    return { photo: postJson(base, post, viewerId), users: usersMap(base, postUserIds(post, cluster)) };
}

// ---- changes ----

/** A new post counts as one unread update for every other joined member. */
function addPost(cluster, post) {
    db.posts.push(post);
    cluster.members.forEach(function (m) {
        if (!m.pending && m.userId !== post.userId) {
            const u = cluster.unread[m.userId] || { count: 0 };
            u.count += 1;
            u.description = u.count + (u.count === 1 ? ' new post' : ' new posts');
            cluster.unread[m.userId] = u;
        }
    });
}

function newPost(cluster, userId, fields) {
    const t = now();
    const post = {
        id: nextId('p'),
        clusterId: cluster.id,
        userId: userId,
        kind: 'p',
        aspectRatio: 1.0,
        uploadTime: t,
        photoTime: t,
        tags: [],
        favoritedBy: [],
        viewedBy: [userId],
        flaggedUsers: [],
        comments: []
    };
    Object.keys(fields).forEach(function (k) { post[k] = fields[k]; });
    addPost(cluster, post);
    return post;
}

function textOf(v) {
    return typeof v === 'string' ? v.trim() : '';
}

/**
 * Adds the contacts of an invitation to the cluster as pending members: a contact with clusterUserId is
 * that user; another contact is the known user with the same email or phone, else a new user.
 */
function addContacts(cluster, contacts) {
    if (contacts === undefined || contacts === null) {
        return;
    }
    if (!Array.isArray(contacts)) {
        fail(400, 'contacts must be a list');
    }
    contacts.forEach(function (contact) {
        if (!contact || typeof contact !== 'object') {
            fail(400, 'a contact must be an object');
        }
        const name = textOf(contact.name);
        const phone = textOf(contact.phoneNumber);
        const email = textOf(contact.emailAddress);
        let userId = textOf(contact.clusterUserId);
        if (userId) {
            if (!db.users[userId]) {
                fail(404, 'no such user: ' + userId);
            }
        } else {
            userId = Object.keys(db.users).find(function (id) {
                const u = db.users[id];
                return (email && u.email && u.email.toLowerCase() === email.toLowerCase()) || (phone && u.phone === phone);
            });
            if (!userId) {
                if (!name && !phone && !email) {
                    fail(400, 'a contact needs a name, phone number or email address');
                }
                userId = nextId('u');
                db.users[userId] = { name: name || email || phone, avatar: null, phone: phone || null, email: email || null };
            }
        }
        if (!memberOf(cluster, userId)) {
            cluster.members.push({ userId: userId, pending: true });
        }
    });
}

/** A new cluster's name: the first words (up to 4) of the message's first sentence, else "<first name>'s space". */
function clusterNameFrom(message, user) {
    const sentence = textOf(message).split(/[.!?\r\n]/)[0];
    const words = sentence.split(/\s+/).filter(Boolean).slice(0, 4);
    const name = words.join(' ').replace(/[.,;:!?]+$/, '').slice(0, 40).trim();
    return name || (namesOf(user).shortName + "'s space");
}

// ---- posts paging ----

const SORTS = {
    upload_time: function (a, b) { return b.uploadTime - a.uploadTime; },
    photographer: function (a, b) {
        const na = db.users[a.userId].name.toLowerCase();
        const nb = db.users[b.userId].name.toLowerCase();
        return na < nb ? -1 : na > nb ? 1 : b.uploadTime - a.uploadTime;
    },
    time_taken: function (a, b) { return (b.photoTime || b.uploadTime) - (a.photoTime || a.uploadTime); },
    favorites: function (a, b) { return (b.favoritedBy.length - a.favoritedBy.length) || (b.uploadTime - a.uploadTime); }
};

const TYPES = {
    feed: function () { return true; },
    grid: function (p) { return p.kind === 'p' || p.kind === 'v'; },
    milestones: function (p) { return p.tags.indexOf('milestone') >= 0; }
};

// ---- request handling ----

function readBody(req) {
    return new Promise(function (resolve, reject) {
        const chunks = [];
        let size = 0;
        req.on('data', function (chunk) {
            size += chunk.length;
            if (size > MAX_BODY) {
                reject(new HttpError(413, 'body too large'));
                req.destroy();
                return;
            }
            chunks.push(chunk);
        });
        req.on('end', function () { resolve(Buffer.concat(chunks)); });
        req.on('error', reject);
    });
}

function parseJson(buffer) {
    const text = buffer.toString('utf8').trim();
    if (!text) {
        return {};
    }
    let value;
    try {
        value = JSON.parse(text);
    } catch (e) {
        fail(400, 'bad JSON: ' + e.message);
    }
    if (!value || typeof value !== 'object' || Array.isArray(value)) {
        fail(400, 'the body must be a JSON object');
    }
    return value;
}

function send(res, status, body, type) {
    const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
    res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8', 'Content-Length': data.length });
    res.end(data);
}

const CONTENT_TYPES = { '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.png': 'image/png', '.gif': 'image/gif', '.mp4': 'video/mp4' };

function serveFile(res, file) {
    send(res, 200, fs.readFileSync(file), CONTENT_TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream');
}

/** The extension of uploaded bytes, from their first bytes (JPEG unless they say otherwise). */
function extensionOf(bytes) {
    if (bytes.length >= 4 && bytes.slice(0, 4).toString('latin1') === 'GIF8') {
        return '.gif';
    }
    if (bytes.length >= 4 && bytes[0] === 0x89 && bytes.slice(1, 4).toString('latin1') === 'PNG') {
        return '.png';
    }
    return '.jpg';
}

function decodePart(part) {
    try {
        return decodeURIComponent(part);
    } catch (e) {
        fail(400, 'bad path');
    }
}

function numberParam(query, name, required) {
    const raw = query[name];
    if (raw === undefined || raw === '') {
        if (required) {
            fail(400, 'missing ' + name);
        }
        return null;
    }
    const n = Number(raw);
    if (!isFinite(n)) {
        fail(400, 'bad ' + name);
    }
    return n;
}

// Routes: [verb, path pattern, handler(ctx, ...path params)].
const routes = [
    ['GET', /^\/clusters$/, function (ctx) {
        const clusters = db.clusters.filter(function (c) { return canSee(c, ctx.userId); })
            .map(function (c) { return clusterJson(ctx.base, c, ctx.userId); });
        const unverified = {};
        (ctx.user.unverifiedEmails || []).forEach(function (email) {
            const list = db.clusters.filter(function (c) {
                return c.invitedEmails.indexOf(email) >= 0 && !memberOf(c, ctx.userId);
            }).map(function (c) { return clusterJson(ctx.base, c, ctx.userId); });
            if (list.length) {
                unverified[email] = list;
            }
        });
        return { clusters: clusters, unverifiedClusters: unverified };
    }],

    ['POST', /^\/clusters$/, function (ctx) {
        const body = ctx.json();
        const cluster = {
            id: nextId('c'),
            name: clusterNameFrom(body.message, ctx.user),
            ownerId: ctx.userId,
            membersCanPost: true,
            bannerPhotoId: null,
            members: [{ userId: ctx.userId, admin: true }],
            visibleTo: [], joinRequests: [], mutedBy: [], invitedEmails: [],
            lastVisits: {}, unread: {},
            invitationMessage: textOf(body.message) || null
        };
        addContacts(cluster, body.contacts);
        db.clusters.unshift(cluster);
        return clusterDetailJson(ctx.base, cluster, ctx.userId);
    }],

    ['GET', /^\/clusters\/([^/]+)$/, function (ctx, id) {
        return clusterDetailJson(ctx.base, visibleCluster(id, ctx.userId), ctx.userId);
    }],

    ['GET', /^\/clusters\/([^/]+)\/posts$/, function (ctx, id) {
        const cluster = joinedCluster(id, ctx.userId);
        const type = ctx.query.type || 'feed';
        const sort = ctx.query.sort || 'upload_time';
        if (!TYPES[type]) {
            fail(400, 'bad type: ' + type);
        }
        if (!SORTS[sort]) {
            fail(400, 'bad sort: ' + sort);
        }
        let limit = numberParam(ctx.query, 'limit', false);
        if (limit !== null && (limit < 0 || Math.floor(limit) !== limit)) {
            fail(400, 'bad limit');
        }
        limit = limit ? limit : DEFAULT_LIMIT;
        const list = postsOf(cluster).filter(TYPES[type]).sort(function (a, b) {
            return SORTS[sort](a, b) || (a.id < b.id ? -1 : a.id > b.id ? 1 : 0);
        });
        let from = 0;
        if (ctx.query.start) {
            const at = list.findIndex(function (p) { return p.id === ctx.query.start; });
            if (at < 0) {
                fail(404, 'no such post in this list: ' + ctx.query.start);
            }
            from = at + 1;
        }
        const page = list.slice(from, from + limit);
        let ids = [];
        page.forEach(function (p) { ids = ids.concat(postUserIds(p, cluster)); });
        return {
            users: usersMap(ctx.base, ids),
            posts: page.map(function (p) { return postJson(ctx.base, p, ctx.userId); }),
            invitedMembers: cluster.members.filter(function (m) { return m.pending; })
                .map(function (m) { return memberJson(ctx.base, cluster, m, ctx.userId); })
        };
    }],

    // No cluster named (a user's own profile opened from the list): the stats over the viewer's clusters.
    ['GET', /^\/clusters\/([^/]*)\/users\/([^/]+)\/stats$/, function (ctx, id, userId) {
        const clusters = id ? [joinedCluster(id, ctx.userId)] : db.clusters.filter(function (c) {
            return isJoined(c, ctx.userId) && memberOf(c, userId);
        });
        if (!clusters.length || !memberOf(clusters[0], userId)) {
            fail(404, 'no such member');
        }
        const stats = { lastVisitTime: 0, favoritesCount: 0, commentsCount: 0, viewedPhotosCount: 0 };
        clusters.forEach(function (cluster) {
            const posts = postsOf(cluster);
            stats.lastVisitTime = Math.max(stats.lastVisitTime, cluster.lastVisits[userId] || 0);
            stats.favoritesCount += posts.filter(function (p) { return p.favoritedBy.indexOf(userId) >= 0; }).length;
            stats.viewedPhotosCount += posts.filter(function (p) { return p.viewedBy.indexOf(userId) >= 0; }).length;
            posts.forEach(function (p) {
                stats.commentsCount += p.comments.filter(function (c) { return c.userId === userId; }).length;
            });
        });
        return { stats: stats };
    }],

    ['POST', /^\/clusters\/([^/]+)\/banner$/, function (ctx, id) {
        const cluster = joinedCluster(id, ctx.userId);
        const body = ctx.json();
        const postId = textOf(body.clusterPhotoId);
        if (!postId) {
            fail(400, 'missing clusterPhotoId');
        }
        const post = findPost(postId);
        if (!post || post.clusterId !== cluster.id) {
            fail(404, 'no such post in this cluster');
        }
        if (postPermissions(cluster, post, ctx.userId).indexOf('set_banner') < 0) {
            fail(403, 'may not set the banner');
        }
        cluster.bannerPhotoId = post.id;
        return clusterDetailJson(ctx.base, cluster, ctx.userId);
    }],

    ['POST', /^\/clusters\/([^/]+)\/visit$/, function (ctx, id) {
        const cluster = visibleCluster(id, ctx.userId);
        ctx.json();
        cluster.lastVisits[ctx.userId] = now();
        delete cluster.unread[ctx.userId];
        return {};
    }],

    ['POST', /^\/clusters\/([^/]+)\/members\/([^/]+)\/(promote|demote|remove)$/, function (ctx, id, userId, action) {
        const cluster = joinedCluster(id, ctx.userId);
        ctx.json();
        const member = memberOf(cluster, userId);
        if (!member) {
            fail(404, 'no such member');
        }
        const right = { promote: 'promote_admin', demote: 'demote_admin', remove: 'remove' }[action];
        if (memberPermissions(cluster, member, ctx.userId).indexOf(right) < 0) {
            fail(403, 'may not ' + action + ' this member');
        }
        if (action === 'promote') {
            member.admin = true;
        } else if (action === 'demote') {
            member.admin = false;
        } else {
            cluster.members.splice(cluster.members.indexOf(member), 1);
            delete cluster.unread[userId];
        }
        return {};
    }],

    ['POST', /^\/clusters\/([^/]+)\/pending_invitations$/, function (ctx, id) {
        const cluster = joinedCluster(id, ctx.userId);
        const message = textOf(ctx.json().message);
        const t = now();
        cluster.members.forEach(function (m) {
            if (m.pending) {
                m.pending = false;
                m.invitedBy = ctx.userId;
                m.invitationMessage = message;
                m.invitedAt = t;
            }
        });
        cluster.invitationMessage = message || cluster.invitationMessage || null;
        return {};
    }],

    ['POST', /^\/clusters\/([^/]+)\/notes$/, function (ctx, id) {
        const cluster = joinedCluster(id, ctx.userId);
        const body = ctx.json();
        const note = textOf(body.note);
        if (!note) {
            fail(400, 'missing note');
        }
        if (body.fontSize !== undefined && (typeof body.fontSize !== 'number' || !(body.fontSize > 0))) {
            fail(400, 'bad fontSize');
        }
        if (clusterJson(ctx.base, cluster, ctx.userId).permissions.indexOf('post') < 0) {
            fail(403, 'posting is disabled for members of this cluster');
        }
        const post = newPost(cluster, ctx.userId, {
            kind: 't',
            overlay: { text: note, fontSize: body.fontSize || DEFAULT_NOTE_FONT_SIZE }
        });
        return photoDetailJson(ctx.base, post, ctx.userId);
    }],

    ['POST', /^\/clusters\/([^/]+)\/photos$/, function (ctx, id) {
        const cluster = joinedCluster(id, ctx.userId);
        const type = ctx.query.type;
        const bytes = ctx.body;
        if (type !== 'thumbnail' && type !== 'fullsize') {
            fail(400, 'type must be thumbnail or fullsize');
        }
        if (!bytes.length) {
            fail(400, 'no image bytes');
        }
        if (type === 'fullsize') {
            const post = findPost(ctx.query.postId || '');
            if (!post || post.clusterId !== cluster.id) {
                fail(404, 'no such post in this cluster');
            }
            if (post.userId !== ctx.userId) {
                fail(403, 'only the uploader sends the full size');
            }
            post.fullsizeImage = 'upload-' + post.id + '-full' + extensionOf(bytes);
            fs.writeFileSync(path.join(UPLOAD_DIR, post.fullsizeImage), bytes);
            return photoDetailJson(ctx.base, post, ctx.userId);
        }
        if (clusterJson(ctx.base, cluster, ctx.userId).permissions.indexOf('post') < 0) {
            fail(403, 'posting is disabled for members of this cluster');
        }
        const width = numberParam(ctx.query, 'width', false);
        const height = numberParam(ctx.query, 'height', false);
        const photoTime = numberParam(ctx.query, 'photoTime', false);
        const fontSize = numberParam(ctx.query, 'overlayFontSize', false);
        const overlayText = textOf(ctx.query.overlayText);
        const ext = extensionOf(bytes);
        const fields = {
            kind: 'p',
            uploaded: true,
            animated: ext === '.gif',
            aspectRatio: width > 0 && height > 0 ? width / height : 1.0
        };
        if (photoTime) {
            fields.photoTime = photoTime;
        }
        if (overlayText) {
            fields.overlay = { text: overlayText, fontSize: fontSize > 0 ? fontSize : DEFAULT_NOTE_FONT_SIZE };
        }
        const post = newPost(cluster, ctx.userId, fields);
        post.image = 'upload-' + post.id + '-thumb' + ext;
        fs.writeFileSync(path.join(UPLOAD_DIR, post.image), bytes);
        return photoDetailJson(ctx.base, post, ctx.userId);
    }],

    ['POST', /^\/clusters\/([^/]+)\/invitations$/, function (ctx, id) {
        const cluster = joinedCluster(id, ctx.userId);
        const body = ctx.json();
        addContacts(cluster, body.contacts);
        if (textOf(body.message)) {
            cluster.invitationMessage = textOf(body.message);
        }
        return clusterDetailJson(ctx.base, cluster, ctx.userId);
    }],

    ['POST', /^\/clusters\/([^/]+)\/access_requests$/, function (ctx, id) {
        const cluster = visibleCluster(id, ctx.userId);
        ctx.json();
        if (isJoined(cluster, ctx.userId)) {
            fail(400, 'already a member');
        }
        if (cluster.joinRequests.indexOf(ctx.userId) < 0) {
            cluster.joinRequests.push(ctx.userId);
        }
        return {};
    }],

    ['GET', /^\/contacts$/, function (ctx) {
        const own = db.contacts[ctx.userId];
        let recent = own ? own.recent : [];
        const friends = own ? own.friends : [];
        if (!own) {
            // No list of one's own: the people one shares a cluster with.
            db.clusters.forEach(function (c) {
                if (isJoined(c, ctx.userId)) {
                    c.members.forEach(function (m) {
                        if (!m.pending && m.userId !== ctx.userId && recent.indexOf(m.userId) < 0) {
                            recent = recent.concat([m.userId]);
                        }
                    });
                }
            });
        }
        function toMembers(ids) {
            return ids.filter(function (uid) { return db.users[uid]; })
                .map(function (uid) { return memberJson(ctx.base, null, { userId: uid }, ctx.userId); });
        }
        return { recentMembers: toMembers(recent), friendMembers: toMembers(friends) };
    }],

    ['GET', /^\/posts\/([^/]+)$/, function (ctx, id) {
        return photoDetailJson(ctx.base, readablePost(id, ctx.userId), ctx.userId);
    }],

    ['POST', /^\/posts\/([^/]+)\/(favorite|unfavorite|flag|unflag|delete|view)$/, function (ctx, id, action) {
        const post = readablePost(id, ctx.userId);
        const cluster = findCluster(post.clusterId);
        ctx.json();
        const perms = postPermissions(cluster, post, ctx.userId);
        const need = { favorite: 'favorite', unfavorite: 'favorite', flag: 'flag', delete: 'delete' }[action];
        if (need && perms.indexOf(need) < 0) {
            fail(403, 'may not ' + action + ' this post');
        }
        function add(list) { if (list.indexOf(ctx.userId) < 0) { list.push(ctx.userId); } }
        function remove(list) { const i = list.indexOf(ctx.userId); if (i >= 0) { list.splice(i, 1); } }
        if (action === 'favorite') {
            add(post.favoritedBy);
        } else if (action === 'unfavorite') {
            remove(post.favoritedBy);
        } else if (action === 'flag') {
            add(post.flaggedUsers);
        } else if (action === 'unflag') {
            remove(post.flaggedUsers);
        } else if (action === 'view') {
            add(post.viewedBy);
        } else {
            db.posts.splice(db.posts.indexOf(post), 1);
            if (cluster.bannerPhotoId === post.id) {
                cluster.bannerPhotoId = null;
            }
        }
        return {};
    }],

    ['GET', /^\/posts\/([^/]+)\/comments$/, function (ctx, id) {
        const post = readablePost(id, ctx.userId);
        return {
            comments: post.comments.map(commentJson),
            users: usersMap(ctx.base, post.comments.map(function (c) { return c.userId; }))
        };
    }],

    ['POST', /^\/posts\/([^/]+)\/comments$/, function (ctx, id) {
        const post = readablePost(id, ctx.userId);
        const body = textOf(ctx.json().body);
        if (!body) {
            fail(400, 'missing body');
        }
        if (postPermissions(findCluster(post.clusterId), post, ctx.userId).indexOf('comment') < 0) {
            fail(403, 'may not comment');
        }
        const comment = {
            id: nextId('cm'),
            userId: ctx.userId,
            body: body
        };
        post.comments.push(comment);
        return commentJson(comment);
    }],

    ['POST', /^\/posts\/([^/]+)\/comments\/([^/]+)\/delete$/, function (ctx, id, commentId) {
        const post = readablePost(id, ctx.userId);
        ctx.json();
        const comment = post.comments.find(function (c) { return c.id === commentId; });
        if (!comment) {
            fail(404, 'no such comment');
        }
        if (comment.userId !== ctx.userId && !isAdmin(findCluster(post.clusterId), ctx.userId)) {
            fail(403, 'only your own comments (or an admin)');
        }
        post.comments.splice(post.comments.indexOf(comment), 1);
        return {};
    }],

    ['GET', /^\/users\/me$/, function (ctx) {
        return userJson(ctx.base, ctx.userId);
    }],

    // How many verification emails were asked for so far, per unverified email (nothing is sent).
    ['GET', /^\/users\/me\/resend_verification$/, function (ctx) {
        const sent = {};
        (ctx.user.unverifiedEmails || []).forEach(function (email) { sent[email] = verificationRequests[email] || 0; });
        return { verificationEmailsSent: sent };
    }],

    ['POST', /^\/users\/me\/resend_verification$/, function (ctx) {
        ctx.json();
        const emails = ctx.user.unverifiedEmails || [];
        if (!emails.length) {
            fail(404, 'no unverified email');
        }
        emails.forEach(function (email) {
            verificationRequests[email] = (verificationRequests[email] || 0) + 1;
        });
        const sent = {};
        emails.forEach(function (email) { sent[email] = verificationRequests[email]; });
        return { verificationEmailsSent: sent };
    }]
];

function handleOpen(req, res, pathname, query) {
    // Media and map images: image loaders fetch these without the user header.
    let m = /^\/media\/([^/]+)$/.exec(pathname);
    if (m) {
        if (req.method !== 'GET' && req.method !== 'HEAD') {
            fail(405, 'GET only');
        }
        const name = decodePart(m[1]);
        if (name !== path.basename(name) || name.startsWith('.')) {
            fail(404, 'no such file');
        }
        const file = [path.join(UPLOAD_DIR, name), path.join(MEDIA_DIR, name)].find(function (f) {
            return fs.existsSync(f) && fs.statSync(f).isFile();
        });
        if (!file) {
            fail(404, 'no such file');
        }
        serveFile(res, file);
        return true;
    }
    // POST /reset puts the data back to the seed, so that each test or try starts from the same data.
    if (pathname === '/reset' && req.method === 'POST') {
        db = loadSeed();
        verificationRequests = {};
        countIds();
        send(res, 200, {});
        return true;
    }
    if (pathname === '/staticmap') {
        if (req.method !== 'GET' && req.method !== 'HEAD') {
            fail(405, 'GET only');
        }
        // A plain placeholder picture: no map renderer is rebuilt here. The parameters are only checked.
        const center = /^(-?\d+(\.\d+)?),(-?\d+(\.\d+)?)$/.exec(query.center || '');
        const size = /^(\d+)x(\d+)$/.exec(query.size || '');
        if (!center || !size) {
            fail(400, 'need center=lat,lng and size=WxH');
        }
        serveFile(res, path.join(MEDIA_DIR, 'staticmap.png'));
        return true;
    }
    return false;
}

async function handle(req, res) {
    const parsed = new url.URL(req.url, 'http://localhost');
    const pathname = parsed.pathname.replace(/\/+$/, '') || '/';
    const query = {};
    parsed.searchParams.forEach(function (value, key) { query[key] = value; });
    if (handleOpen(req, res, pathname, query)) {
        return;
    }
    const matching = routes.map(function (r) { return { route: r, m: r[1].exec(pathname) }; })
        .filter(function (x) { return x.m; });
    if (!matching.length) {
        fail(404, 'nothing at ' + pathname);
    }
    const hit = matching.find(function (x) { return x.route[0] === req.method; });
    if (!hit) {
        res.setHeader('Allow', matching.map(function (x) { return x.route[0]; }).join(', '));
        fail(405, 'wrong verb for ' + pathname);
    }
    const userId = req.headers['x-user-id'];
    if (!userId || !db.users[userId]) {
        fail(401, 'unknown or missing X-User-Id');
    }
    const body = req.method === 'POST' ? await readBody(req) : Buffer.alloc(0);
    const host = /^[A-Za-z0-9.\-\[\]:]+$/.test(req.headers.host || '') ? req.headers.host : 'localhost:' + PORT;
    const ctx = {
        userId: userId,
        user: db.users[userId],
        query: query,
        body: body,
        base: 'http://' + host,
        json: function () { return parseJson(body); }
    };
    const params = hit.m.slice(1).map(decodePart);
    const result = hit.route[2].apply(null, [ctx].concat(params));
    send(res, 200, result);
}

function onRequest(req, res) {
    handle(req, res).catch(function (e) {
        const status = e instanceof HttpError ? e.status : 500;
        if (status === 500) {
            console.error(e);
        }
        if (!res.headersSent) {
            send(res, status, { error: e.message });
        }
    }).then(function () {
        console.log(req.method + ' ' + req.url + ' ' + res.statusCode + ' (' + (req.headers['x-user-id'] || '-') + ')');
    });
}

// "localhost" may be IPv4 or IPv6 for a client: listen on both loopback addresses (IPv6 only where it exists).
http.createServer(onRequest).listen(PORT, '127.0.0.1', function () {
    console.log('Stand-in API server on http://localhost:' + PORT + '/ (uploads in ' + UPLOAD_DIR + ')');
});
http.createServer(onRequest).on('error', function () {}).listen(PORT, '::1');

// The uploads are this run's only: their temp folder goes when the server is stopped.
['SIGINT', 'SIGTERM'].forEach(function (signal) {
    process.on(signal, function () {
        fs.rmSync(UPLOAD_DIR, { recursive: true, force: true });
        process.exit(0);
    });
});
